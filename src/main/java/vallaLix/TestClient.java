/*
 * Runs a scripted session against a server on this machine through Client: connect, attach two
 * instruments, fetch panels 1 and 2, start and stop the second and print its status, change the
 * first one's configuration, then remove both and disconnect. Each checked step that fails prints
 * its error string where it has one, disconnects and returns.
 */
package vallaLix;

import client.ad2cp.AD2CPRemoteConfiguration;

public class TestClient {
	Client client;
	
	public TestClient(){
		client = new Client();
	}
	
	public void test(){
		String s;

		if((s=client.connect("127.0.0.1")) != null)
		{
			System.out.println(s);
			return;
		}
		
		if((s=client.attachAD2CP("", "TestAD2CP", 2.0))!= null)
		{
			client.disconnect();
			System.out.println(s);
			return;
		}

		if((s=client.attachVectrinoII(-1, 937500, "TestVECT", 2.0))!= null)
		{
			client.disconnect();
			System.out.println(s);
			return;
		}
		
		// Panels are looked up by the fixed IDs 1 and 2; a null from either ends the run.
		Client.Panel ad2cp= client.getPanel(1);
		if(ad2cp == null){
			client.disconnect();
			System.out.println("No panels present");
			return;
		}
		
		Client.Panel vectII=client.getPanel(2);
		if(vectII == null){
			client.disconnect();
			System.out.println("No panels present");
			return;
		}
		
		ad2cp.getConfiguration();
		AD2CPRemoteConfiguration dop = ad2cp.retrieveAD2CPConfiguration();
		if(dop == null){
			client.disconnect();
			return;
		}
		if(dop != null){
			dop.setFileDirectory("c:\\NortekData");
		}
		
		vectII.start();
		try {
			// The pause gives the started instrument two seconds of running before its status is
			// read.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		vectII.updateStatus();
		System.out.println(vectII.statusString());		      
		vectII.stop();

		System.out.println("Vel " + dop.getVelocityBurst()
				+ " power " + dop.getPowerLevelBurst());
		// These changes reach the server only through the setConfiguration call below.
		dop.setVelocityBurst(3.0);
		dop.setPowerLevelBurst(-100.0F);
		if((s = ad2cp.setConfiguration()) != null){
			client.disconnect();
			System.out.println(s);
			return;
		}
		
		s=ad2cp.remove();
		s=vectII.remove();
		s=ad2cp.getConfiguration();
		client.disconnect();
	}

	 public static void main(String[] args) {
			 TestClient client = new TestClient();
			 client.test();
	 }

	
}
