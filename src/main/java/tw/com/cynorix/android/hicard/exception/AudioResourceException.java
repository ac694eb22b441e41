/*
 * Unchecked exception for audio resource failures, with an optional message text.
 */
package tw.com.cynorix.android.hicard.exception;

public class AudioResourceException extends RuntimeException {
	
	public AudioResourceException(){
		super();
	}
	
	public AudioResourceException(String message){
		super(message);
	}

}
