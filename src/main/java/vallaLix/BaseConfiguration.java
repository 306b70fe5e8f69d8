/*
 * Wraps an InstrumentConfig and passes binary reads and writes straight to it. The static
 * readUnknown factory reads a config of any kind and wraps AD2CP or Vectrino II configs in their
 * matching remote-configuration subclass.
 */
package vallaLix;

import client.VectrinoII.VectrinoIIInstrumentConfig;
import client.VectrinoII.VectrinoIIRemoteConfiguration;
import client.ad2cp.AD2CPInstrumentConfig;
import client.ad2cp.AD2CPRemoteConfiguration;

import data.InstrumentConfig;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class BaseConfiguration 
{
	protected InstrumentConfig config;
	public String errString;
	
	public static BaseConfiguration readUnknown(DataInput in) throws IOException
	{
		InstrumentConfig cfg = InstrumentConfig.readUnknown(in);
		if(cfg instanceof AD2CPInstrumentConfig) return new AD2CPRemoteConfiguration((AD2CPInstrumentConfig)cfg);
		if(cfg instanceof VectrinoIIInstrumentConfig) return new VectrinoIIRemoteConfiguration((VectrinoIIInstrumentConfig)cfg);
		// Any other config type gives null, and Client.getConfiguration then calls readUnknown
		// again on its next call.
		return null;
	}
	
	public void read(DataInput in) throws IOException
	{
		config.read(in);		
	}

	
	public void write(DataOutput out) throws IOException
	{
		config.write(out);
	}

	
}
