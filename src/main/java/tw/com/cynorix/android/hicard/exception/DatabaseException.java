/*
 * Unchecked exception that HiCardDictionaryUtils throws when a dictionary lookup fails.
 */
package tw.com.cynorix.android.hicard.exception;

public class DatabaseException extends RuntimeException {
	
	public DatabaseException(){
		super();
	}
	
	public DatabaseException(String message){
		super(message);
	}

}
