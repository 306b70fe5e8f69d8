/*
 * Holds what discovery has learned about one instrument: identify, IP, admin and picture records,
 * its network interface and address, its remote functions, and the SWT button and image that
 * represent it. Static helpers convert between dotted IPv4 strings and a long that stores the
 * first octet in the lowest byte. The comparator orders units for the button list, and dispose
 * frees the SWT resources that each unit owns.
 */
package discovery;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;

public class Unit {
	
	public discoverData.identifyResponse_t identify = null;
	public discoverData.configIP_t ipcfg = null;
	public discoverData.admin_t admin;
	public NetworkInterface netInterface;
	public InetAddress netAddress;
	public discoverData.pictureHdr_t pictHdr;
	public Button button = null;
	public byte[] sysLog;
	
	Image image = null;
	ArrayList<RemoteFunction> functions = new ArrayList<RemoteFunction>();
	
	long ident;
		
	boolean duplicateMacAddress = false;
	
	/**
	 * Compares names with equals, so the first function added under a name wins, and later ones
	 * with the same name are dropped.
	 */
	public void addFunction(RemoteFunction fct) {
		// Check for existing function name and add a new function only if not a duplicate.
		Iterator<RemoteFunction> fi = functions.iterator();
		boolean found = false;

		while(fi.hasNext()) {
			RemoteFunction f= fi.next();
			if(f.desc.functionName.equals(fct.desc.functionName)) {
				found = true;
				break;
			}
		}
		
		if(!found) {
			functions.add(fct);
		}
	}
	public void readImage(InputStream dIn) {
		try {
			final ImageLoader loader = new ImageLoader();
			ImageData[] data = loader.load(dIn);		    		
    		// Only the first frame is used. The old image is disposed after the button has been
    		// given the new one, so the button never shows a disposed image. A failure before the
    		// new image is built leaves the previous image in place.
    		ImageData source = data[0];
    		Image old = image;
    		image = new Image(Display.getCurrent(),source);
    		if(image!=null&&button!=null) {
    			button.setImage(image);
    			button.getShell().layout();
    		}
    		if(old!=null) old.dispose();
		}catch(Exception e) {
			
		}
	}
	
	public static String ipString(long ip4Addr) {
	    StringBuffer sb = new StringBuffer(15);

	    for (int shift = 0; shift < 24; shift += 8) {
	      sb.append(Long.toString((ip4Addr >>> shift) & 0xffL));
	    
	      sb.append('.');
	    }
	    sb.append(Long.toString((ip4Addr >>> 24) & 0xffL));

	    return sb.toString();
	}
	public static long ipLong(String address) {
	    InetAddress inet;
	    
		try {
			inet = InetAddress.getByName(address);
		    byte[] addr = inet.getAddress();
		    long[] a = new long[4];
		    a[0] = addr[0] & 0xff;
		    a[1] = addr[1] & 0xff;
		    a[2] = addr[2] & 0xff;
		    a[3] = addr[3] & 0xff;
		    return a[0] + (a[1] << 8) + (a[2] << 16) + (a[3] << 24);
		} catch (UnknownHostException e) {
			
		}
		return 0;
	}

	Unit() {
		button = null;
		image = null;
		functions = new ArrayList<RemoteFunction>();
	}
	
	/**
	 * Frees only the SWT resources. The protocol records stay, so the unit's data can still be
	 * read after this call.
	 */
	public void dispose() {
		if(button!=null) {
			button.dispose();
			button = null;
		}
		if(image!=null) {
			image.dispose();
			image = null;
		}
	}
	
	public static class identifyNameComparator implements Comparator<Unit> {
		@Override
		public int compare(Unit o1, Unit o2) {
			// A unit without identify data orders before one that has it, and two such units
			// compare equal. Named units are compared with String.compareTo.
			if(o2.identify==null)
				if(o1.identify==null)
					return 0;
				else
					return 1;
			if(o1.identify==null)
				if(o2.identify==null)
					return 0;
				else
					return -1;
			return o1.identify.name.compareTo(o2.identify.name);
		}	
	}
}
