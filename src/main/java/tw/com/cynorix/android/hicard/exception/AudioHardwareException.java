/*
 * Unchecked exception for audio hardware failures, optionally carrying a message.
 */
package tw.com.cynorix.android.hicard.exception;

public class AudioHardwareException extends RuntimeException {
	
	public AudioHardwareException(){
		super();
	}
	
	public AudioHardwareException(String message){
		super(message);
	}

}
