/*
 * Adds setters and getters for the file settings of the wrapped config: prefix, directory, the
 * condition that ends a file and the action on completion. The end condition codes are 0 for
 * manual, 1 for size, 2 for time and 4 for record count. The completion action codes are 0, 1 and
 * 4.
 */
package vallaLix;

public class FileConfiguration extends BaseConfiguration
{
  public void setFilePrefix(String pf){config.fileCfg.prefix=pf;}
  public String getFilePrefix(){return config.fileCfg.prefix;}
  public void setFileDirectory(String pf){config.fileCfg.directory=pf;}
  public String getFileDirectory(){return config.fileCfg.directory;}
	
  public void setFileStopSize(int size)
  {config.fileCfg.endCondition=1;  // End on file size
   config.fileCfg.endSize=size;
  }
  
  public void setFileStopTime(int time)
  {config.fileCfg.endCondition=2;  // End on time
   config.fileCfg.endTime=time;
  }

  public void setFileStopRecordCount(int records)
  {config.fileCfg.endCondition=4;  // End on record count
   config.fileCfg.endSets=records;
  }

  public void setFileStopManual()
  {config.fileCfg.endCondition=0;  // Manual end
  }
  
   public void setFileCompletionStop()
   {config.fileCfg.endAction=0;
   }
   
	public void setFileCompletionCreateNew()
   	{config.fileCfg.endAction=1;
   	}
	public void setFileCompletionCreateNewWithRestart()
   	{config.fileCfg.endAction=4;
   	}
	
	public String getFileCompletion()
	{ String res;
	// Any code other than 0, 1 or 4, such as 2, reports "INVALID".
	switch(config.fileCfg.endAction)
	{case 0: res="STOP"; break;
	 case 1: res="CREATE NEW FILE"; break;
	 case 4: res="CREATE NEW FILE WITH RESTART"; break;
	 default: res="INVALID"; break;
	}
	return res;
	}
}
