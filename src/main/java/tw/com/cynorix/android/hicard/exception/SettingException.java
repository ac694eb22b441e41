/*
 * Unchecked exception for setting errors, built with or without a message.
 */
package tw.com.cynorix.android.hicard.exception;

public class SettingException extends RuntimeException {
	
	public SettingException(){
		super();
	}
	
	public SettingException(String message){
		super(message);
	}

}
