/*
 * Parses a login string of the form name@dest or name@dest:port, resolves dest to a numeric IP
 * address and prepares a JSch instance that reads host keys from ./KnownHostsSSH. The calls must
 * run in order: constructor, then connect to open a password session, then forwardSSHConnection to
 * add a local port forward over it. MyUserInfo hands JSch the stored password and prints its
 * prompts.
 */
package vallaLix;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class PortForwardingSSH{
	String user;
	String host;
	String password;
	Session session;
	JSch jsch;
	UserInfo ui;
	
	//value of port used:
	int port=22;
	
	PortForwardingSSH(String login)throws Exception{
		// The user is everything before the first '@'; without an '@', indexOf returns -1 and
		// substring throws.
		user=login.substring(0, login.indexOf('@'));
		if(login.contains(":")){
			if(login.indexOf(':') < login.indexOf('@')){
				throw(new Exception("Invalid login string (format is name@dest:port)"));
			}
			host=login.substring(login.indexOf('@')+1, login.indexOf(':'));
			// For name@dest:2222 this gives host dest and port 2222; a non-numeric port makes
			// parseInt throw NumberFormatException.
			port=Integer.parseInt(login.substring(login.indexOf(':')+1));
			if(port > 65535){
				throw(new Exception("Invalid port number"));
			}
		}else{
			host=login.substring(login.indexOf('@')+1);
		}
		try{
			host=InetAddress.getByName(host).getHostAddress();
		}catch(UnknownHostException e){
			throw(new Exception("Unknown host: " + host));
		}
		jsch=new JSch();
		try{
			jsch.setKnownHosts("./KnownHostsSSH");
		}catch(JSchException e2){
			throw(new Exception("Couldn't create or access known hosts file ./KnownHostsSSH"));
		}
	}
	
	public void connect(String pass) throws JSchException{
		session=jsch.getSession(user, host, port);
		password=pass;
		ui = new MyUserInfo(password);
		session.setUserInfo(ui);
		session.connect();
	}

	public void connect(String pass, int timeout) throws JSchException{
		session=jsch.getSession(user, host, port);
		password=pass;
		ui = new MyUserInfo(password);
		session.setUserInfo(ui);
		session.connect(timeout);
	}
	
	public void forwardSSHConnection(int port) throws JSchException{
		session.setPortForwardingL(port,"127.0.0.1", port);
	}
	
  public static class MyUserInfo implements UserInfo {
    public int pwCount = 0;
    private String password;

    MyUserInfo() {}

    private MyUserInfo(String password) { this.password = password; }

    public String getPassword() { return password; }
    public String getPassphrase() { return null; }
    public boolean promptPassphrase(String message) { return true; }
    public boolean promptPassword(String message) {
    	boolean ret = true;
    	
    	System.out.println(message);
      return ret;
    }
    /**
     * Only the changed-host-key warning is refused; any other yes/no prompt is accepted.
     */
    public boolean promptYesNo(String message){
    	System.out.println(message);
    	//refuse a host whose key differs from the one recorded in the known hosts file
    	if(message != null && message.contains("REMOTE HOST IDENTIFICATION HAS CHANGED")){
    		return false;
    	}
    	return true;
    }
  
    public void showMessage(String message){
    	System.out.println(message);
    }
  } 
}
