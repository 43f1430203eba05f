/*
 * Answers JavaMail authentication requests with the stored user name and password;
 * setUserNameAndPassword replaces them for later requests.
 */
package drarotia.common;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Email authenticator
 *
 */
public class TDraroTiaEmailAuthenticator extends Authenticator {
	private String UserName;
	private String Password;

	public TDraroTiaEmailAuthenticator(String UserName, String Password)
	{	super();
		this.UserName=UserName;
		this.Password=Password;
	}
	
	/**
	 * A new PasswordAuthentication is built from the current fields on each call, so changes take
	 * effect on the next request.
	 */
	@Override
	public  PasswordAuthentication getPasswordAuthentication() 
	{	return new PasswordAuthentication(UserName,Password);}
	
  public void setUserNameAndPassword(String UserName, String Password)
  {  this.UserName=UserName;
     this.Password=Password;
  } 	
}
