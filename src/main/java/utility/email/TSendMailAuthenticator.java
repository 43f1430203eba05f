/*
 * Supplies a fixed user name and password to JavaMail whenever an SMTP server asks for
 * authentication, using the values given when it was constructed.
 */
package utility.email;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class TSendMailAuthenticator extends Authenticator
{
    private String UserName;
    private String Password;

    public TSendMailAuthenticator(String user_name, String password)
    {
        UserName = user_name;
        Password = password;
    }

    public PasswordAuthentication getPasswordAuthentication()
    {
        return new PasswordAuthentication(UserName, Password);
    }
}
