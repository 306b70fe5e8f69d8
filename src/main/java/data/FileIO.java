package data;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import menus.UIWidgets;

import org.eclipse.swt.widgets.Display;

/**
 * Class for reading and writing data files including data and instrument configuration
 */
public class FileIO{

	public FileHeaderDescriptor.tFileHeader header=new FileHeaderDescriptor.tFileHeader();

	public DataBlock dataBlock;

	public InstrumentConfig instrument;

	public DataSet [] sets;

	long dataStart;

	public FileData fileData;

	public DataBlock.SetHeader setHeader;

	private RandomAccessFile file;

	/**
	 * Create set data for each set type and collect time series.
	 */
	public void initSets(){
		sets=new DataSet[dataBlock.nSetTypes];
		for(int s=0;s<dataBlock.nSetTypes;s++){
			sets[s]=new DataSet(dataBlock.sets[s]);
			sets[s].collectTimeSeries(false, 1);
		}
	}
	
	public void updateSetCount(){
		header.nSets=0;
		try{
			positionDataStart();
			while(true){
				readSet();	
				dataBlock.sets[setHeader.setType].nSets++;
				header.endCollectionTime=setHeader.endTime;
				header.nSets++;
			}
		}
		catch(IOException e){
			// End of file reached
		}
		instrument.instrument.runTime=header.endCollectionTime.getMillis()-header.startCollectionTime.getMillis();
		try {
			positionDataStart();
		} catch (IOException e) {
		}
	}
	

	final static String FILEIO_IDENTIFIER="NORTEKDATA";

	final static short FILEIO_VERSION=0x100;

	public FileIO(){

	}

	/**
	 * Constructor
	 * @param blk DataBlock derived data storage to be written
	 * @param ins InstrumentConfig derived instrument parameters to be written
	 */
	public FileIO(DataBlock blk,InstrumentConfig ins){
		dataBlock=blk;
		instrument=ins;
	}

	/**
	 * Open data file for reading
	 * @param name String Full path name of file
	 */
	public void openRead(String name) throws IOException{
		file=new RandomAccessFile(name,"r");
		setHeader=new DataBlock.SetHeader();
		header.read(file);
		dataBlock=new DataBlock();
		if(header.version!=FILEIO_VERSION){
			IOException e=new IOException("File version "+header.version+" unsupported.");
			throw e;
		}
		if(!header.identifier.equals(FILEIO_IDENTIFIER)){
			IOException e=new IOException("File Identifer Invalid.  Not a Nortek data file.");
			throw e;
		}
		instrument=InstrumentConfig.readUnknown(file);
		dataBlock.read(file);
		initSets();
		dataStart=file.getFilePointer();
		fileData=new FileData(this);
		inputBuffer=new byte[32000];
		bufIn=new ByteArrayInputStream(inputBuffer);
		bufIn.reset();
		dIn=new DataInputStream(bufIn);
		if(header.nSets==0)
			updateSetCount();
	}

	ByteArrayInputStream bufIn;
	byte [] inputBuffer;
	DataInputStream dIn;
	/**
	 * Read the set at the next available set location.  File must already be opened.
	 * @return Next set data present in file
	 */
	public DataSet readSet() throws IOException{
		lastSetPosition=file.getFilePointer();
		setHeader.read(file);
		if(setHeader.setType<0 || setHeader.setType>=sets.length)
			throw new IOException("Invalid set type "+setHeader.setType);
		checkBlockSize();
		bufIn.reset();
		if(inputBuffer.length<setHeader.blockSize){
			inputBuffer=new byte[(int) setHeader.blockSize];
			bufIn=new ByteArrayInputStream(inputBuffer);
			bufIn.reset();
			dIn=new DataInputStream(bufIn);
		}
		file.read(inputBuffer, 0, (int) setHeader.blockSize);
		
		sets[setHeader.setType].read(dIn);
		sets[setHeader.setType].setHeader=(DataBlock.SetHeader) setHeader.clone();
		currentSet++;
		return sets[setHeader.setType];
	}
	
	public DataBlock.SetHeader readSet(byte[]bufin)throws IOException{
		lastSetPosition=file.getFilePointer();
		setHeader.read(file);
		checkBlockSize();
		if(bufin.length<setHeader.blockSize)
			return null;
		file.read(bufin, 0, (int) setHeader.blockSize);
		currentSet++;
		return (DataBlock.SetHeader) setHeader.clone();
	}
	
	private void checkBlockSize() throws IOException{
		if(setHeader.blockSize<0 || setHeader.blockSize>file.length()-file.getFilePointer())
			throw new IOException("Invalid set block size "+setHeader.blockSize);
	}
	
	long lastSetPosition;
	public void positionLastSet() throws IOException{
		file.seek(lastSetPosition);
		currentSet--;
	}
	
	int currentSet;
	long dataBlockPos;
	public void positionDataStart() throws IOException{
		file.seek(dataStart);
		currentSet=0;
	}
	
	/**
	 * Position file at the given offset
	 * @param pos desired position
	 */
	public void setPosition(long pos) throws IOException{
		file.seek(pos);
	}
	
	/**
	 * Read a set of arbitrary type from the file
	 * @param set index of the set to read, 0 for the first set
	 * @throws IOException 
	 */
	public void readSet(int set) throws IOException{
		if(set==0 || set<currentSet){
			file.seek(dataStart);
			currentSet=0;
		}
		while(currentSet<set)
			readSet();
		readSet();
	}

	/**
	 * Open Default file name for writing
	 */
	public void openWrite() throws IOException{
		file=new RandomAccessFile(header.fileName,"rw");
		header.version=FILEIO_VERSION;
		header.identifier=FILEIO_IDENTIFIER;
		header.write(file);
		instrument.write(file);
		dataBlockPos=file.getFilePointer();
		for(int i=0;i<dataBlock.nSetTypes;i++){
			dataBlock.sets[i].nSets=0;
		}
		dataBlock.write(file);
	}

	/**
	 * Rewrite header with updates to data set information
	 */
	public void reWriteHeader(long nSets,long errSets)throws IOException{
		file.seek(0);
		header.nSets=nSets;
		header.droppedSets=errSets;
		header.write(file);
		instrument.write(file);
		dataBlock.write(file);		
	}
	
	/**
	 * Get the stream associated with the file for data writer
	 */
	public DataOutput getOutput(){
		return file;
	}

	/**
	 * Close data file
	 */
	public void close() throws IOException{
		if(file!=null)file.close();
	}

	/**
	 * Return current file position
	 */
	public long getPosition(){
		try {
			return file.getFilePointer();
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * Create filename based upon run time current settings for session
	 * @param start Date/Time structure
	 */
	public void makeFileName(tTime start){
		String filename;
		long milli=(long)start.tv_sec*1000+ (long) start.tv_usec/1000;

		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(milli);
		String dt=String.format(".%1$tj.%1$ty.%2$s.%3$05d.",cal,instrument.getName(),instrument.fileCfg.filenum);
		if(instrument.fileCfg.directory!=null)
			filename=instrument.fileCfg.directory+File.separator+instrument.fileCfg.prefix+dt+"ntk";
		else
			filename=instrument.fileCfg.prefix+dt+"ntk";
		header.fileName=filename;
	}

	/**
	 * Update the file name when file for write is created
	 * @param start Date/Time structure of file creation
	 */
	public void newFileNum(tTime start){
		RandomAccessFile f;
		try{
			do{
				makeFileName(start);

				// Opening succeeds only when the file already exists
				f=new RandomAccessFile(header.fileName, "r");
				instrument.fileCfg.filenum++;
				try{
					f.close();
				}
				catch(IOException et){
				}
			}while(instrument.fileCfg.filenum<=65535);
		}
		catch(FileNotFoundException e){

		}
	}

	/**
	 *  File data class for file management in GUI before display
	 */
	public class FileData{

		/***
		 * Final constructed time series data for graphics
		 * setData.input=data stored in time series order (one channel per frame input line)
		 */
		public class FrameArray{
			/**
			 * Data points storage
			 */
			public class SetData{
				/**
				 * start times of each set
				 */
				public double[] startTimes;
				/**
				 * end times of each set
				 */
				public double[] endTimes;
				/**
				 * instrument times of each set
				 */
				public double[] instrumentTimes;
				
				/**
				 * Channel data for each input line
				 */
				public ArrayList<ChannelData> input;
				public SetData(int nSets){
					startTimes=new double[nSets];
					endTimes=new double[nSets];
					instrumentTimes=new double[nSets];
					input=new ArrayList<ChannelData>();
				}
			}
			/**
			 * Input descriptor
			 */
			public DataBlock.FrameContents param;
			/**
			 * Data structure contents
			 */
			public SetData setData;

			/**
			 * Constructor for data processing
			 * @param frame reference to frame parameter
			 * @param nSets number of sets to be stored
			 */
			public FrameArray(DataBlock.FrameContents frame, int nSets){
				param=frame;
				setData=new SetData(nSets);
				for(int i=0;i<frame.nInputs;i++){
					for(int l=0;l<frame.inputs[i].nLines;l++){
						String label;
						if(frame.inputs[i].lines[l].name!=null){
							label=frame.name+" "+frame.inputs[i].lines[l].name;
						}
						else{
							label=frame.name+" "+frame.inputs[i].name;
							if(l>0){
								label+="_"+(l+1);
							}
						}
						ChannelData channel;
						if(frame.inputs[i].xType==10 || frame.inputs[i].yType==10 || frame.inputs[i].xType==7||frame.inputs[i].yType==7 || frame.inputs[i].xType==8
								||frame.inputs[i].yType==8){
							channel=new ChannelData(nSets,(int)frame.inputs[i].nPoints,label,true);	
						}
						else
							channel=new ChannelData(nSets,(int)frame.inputs[i].nPoints,label,false);
						setData.input.add(channel);
					}
				}
			}

			/**
			 * Add input lines from a sample set to table
			 * @param set set index
			 * @param ninputs frame input sensors (accelerometer, compass, etc)
			 * @param frame Data of set
			 */
			public void copy(int set,int ninputs, int nlines,DataSet.Frame frame,int type){
				int index=0;
				for(int i=0;i<ninputs;i++){
					for(int j=0;j<frame.contents.inputs[i].nLines;j++){
						setData.input.get(index++).copySet(set,i, j, frame);
						setData.startTimes[set]=setHeader.startTime.get();
						setData.endTimes[set]=setHeader.endTime.get();
						setData.instrumentTimes[set]=setHeader.instrumentTime.get();
					}
				}
			}

			/**
			 * Keep only the sets that were read
			 * @param n number of sets read
			 */
			void trim(int n){
				setData.startTimes=Arrays.copyOf(setData.startTimes,n);
				setData.endTimes=Arrays.copyOf(setData.endTimes,n);
				setData.instrumentTimes=Arrays.copyOf(setData.instrumentTimes,n);
				for(ChannelData channel:setData.input){
					channel.nSets=n;
					if(channel.dataFloat!=null)
						channel.dataFloat=Arrays.copyOf(channel.dataFloat,n);
					else
						channel.dataDouble=Arrays.copyOf(channel.dataDouble,n);
				}
			}
		}

		/**
		 * Final constructed time series data for graphics
		 * Array of sets length
		 * nFrames=set frames
		 */
		public ArrayList<FrameArray> [] frameList;

		/**
		 * number of sets read
		 */
		public int nSets;
		
		/**
		 * Starting set index, end set index (exclusive, 0 for the end of the file) and step between sets read
		 */
		public int startSet,endSet,setStep=1;
		/**
		 * Constructor
		 * @param file File being read
		 */
		public FileData(FileIO file){
			this.file=file;
			firstSetEndTime=new tTime[file.dataBlock.nSetTypes];
			firstSetStartTime=new tTime[file.dataBlock.nSetTypes];
			frameList=new ArrayList[file.dataBlock.nSetTypes];
		}
		
		void frameDisplay(int set, int frameNum){
			dataBlock.sets[set].frames[frameNum].display=1;
		}
		
		void frameNoDisplay(int set,int frameNum){
			dataBlock.sets[set].frames[frameNum].display=0;
		}
		
		void frameNoDisplayAll(){
			for(int s=0;s<dataBlock.nSetTypes;s++){
				for(int i=0;i<dataBlock.sets[s].nFrameTypes;i++){
					frameNoDisplay(s,i);
				}
			}
		}
		
		void frameDisplayAll(){
			for(int s=0;s<dataBlock.nSetTypes;s++){
				for(int i=0;i<dataBlock.sets[s].nFrameTypes;i++){
					frameDisplay(s,i);
				}
			}
		}
	
		public void dispose(){
			for(int s=0;s<dataBlock.nSetTypes;s++){
				if(frameList[s]!=null){
					int size=frameList[s].size();
					for(int i=0;i<size;i++){
						for(int f=0;f<frameList[s].get(0).setData.input.size();f++)
							frameList[s].get(0).setData.input.get(f).dispose();
						frameList[s].remove(0);
					}
				}
			}
		}
		
		
		FileIO file;
		String title;
		public void setTitle(String title){
			this.title=title;
		}
		public tTime[] firstSetEndTime, firstSetStartTime;
		/**
		 * Read interface to load data file into dataBlock memory
		 * @param readSets number of sets to read, -1 to read all.
		 * @param start true to read from start of first set.
		 * @param portion divides the total to read so that only a portion of file is read at a time
		 */
		public int read(int readSets,boolean start, int portion){
			dispose();
			int totalSets=0;
			try{
				if(start){
					file.positionDataStart();
					currentSet=0;
					for(int i=0;i<startSet;i++)
						file.readSet();
				}
			}
			catch(IOException e){
				UIWidgets.displayError("File read error",Display.getCurrent());
				return 0;
			}
			
			firstSetEndTime=new tTime[dataBlock.nSetTypes];
			firstSetStartTime=new tTime[dataBlock.nSetTypes];
			for(int s=0;s<dataBlock.nSetTypes;s++){
				totalSets+=dataBlock.sets[s].nSets;
			}
			if(readSets==-1)
				nSets=totalSets;
			else
				nSets=readSets;

			nSets=(nSets+portion-1)/portion;
			if(nSets+currentSet>totalSets)
				nSets=totalSets-currentSet;
			if(endSet>0)
				nSets=(Math.min(endSet,totalSets)-currentSet+setStep-1)/setStep;

			setCount=new int[dataBlock.nSetTypes];
			int [] maxSets=new int[dataBlock.nSetTypes];
			readSets=nSets;
			for(int s=0;s<dataBlock.nSetTypes;s++){
				if(dataBlock.sets[s].nSets!=0){
					for(int i=0;i<dataBlock.sets[s].nFrameTypes;i++){
						int nsets=(int)Math.min(dataBlock.sets[s].nSets,nSets);
						maxSets[s]=nsets;
						FrameArray fr=new FrameArray(dataBlock.sets[s].frames[i],nsets);
						if(frameList[s]==null)
							frameList[s]=new ArrayList<FrameArray>();
						frameList[s].add(fr);
					}
				}
			}
			
			if(nSets==0){
				UIWidgets.displayError(file.header.fileName+" contains no data");
				return 0;
			}

			int pMax=20;
			if(pMax>nSets)pMax=nSets;
			final int pUpdate=nSets/pMax;
			final int [] msets=maxSets;
			final UIWidgets.ProgressIndicator pbar= new UIWidgets.ProgressIndicator(0, pMax);
			if(title==null)
				pbar.setTitle("Reading "+file.header.fileName);
			else
				pbar.setTitle(title);
			pbar.setSize(360,25);
			final int fnset=nSets;
			Thread inthread=new Thread(){
				public void run(){
					int set=0;
					final int[] maxSets=msets;
					try{
						int ctr=0;
						for(int i=0;i<dataBlock.nSetTypes;i++)
							setCount[i]=0;
						for(set=0;set<fnset;set++){
							file.readSet();
							int setType=file.setHeader.setType;
							if(set % pUpdate ==0){
								ctr++;
								pbar.update(ctr);
							}

							if(firstSetEndTime[setType]==null){
								firstSetEndTime[setType]=(tTime) file.sets[setType].setHeader.endTime.clone();
								firstSetStartTime[setType]=(tTime) file.sets[setType].setHeader.startTime.clone();
							}
							int frameNum=0;
							if(setCount[setType]>=maxSets[setType]){
								file.positionLastSet();

								// Don't read any more sets
								nSets=set;

								break;
							}
							for(int i=0;i<dataBlock.sets[setType].nFrameTypes;i++){
								DataBlock.FrameContents frame=dataBlock.sets[setType].frames[i];
								FrameArray frameArray=frameList[setType].get(frameNum);
								frameArray.copy(setCount[setType], frame.nInputs, frame.inputs[0].nLines,file.sets[setType].frames.get(i),setType);
							
								frameNum++;
							}
							setCount[setType]++;
							for(int k=1;k<setStep && set<fnset-1;k++)
								file.readSet();
						}
					}
					catch(IOException e){
						nSets=0;
						for(int c:setCount)
							nSets+=c;
						pbar.getShell().getDisplay().syncExec(new Runnable(){
							public void run(){
								UIWidgets.displayError("IO error "+(e.getMessage()!=null?e.getMessage()+" ":"")+"on reading data.",pbar.getShell());
							}
						});
					}
					catch(OutOfMemoryError e){
						nSets=-(set+1);
					}
					catch(Exception e){
						pbar.getShell().getDisplay().syncExec(new Runnable(){
							public void run(){
								UIWidgets.displayError("Error reading data.",pbar.getShell());
							}
						});
						nSets=0;
						for(int c:setCount)
							nSets+=c;
					}
					
					pbar.close();


				}
			};
			inthread.setName("FileReadThread");
			inthread.start();
			 //Open the ProgressIndicator modally.  This will be a blocking operation.
			if(pbar.open()==false){
				UIWidgets.displayError("File read cancelled",pbar.getOriginalShell());
				return 0;
			}
			for(int s=0;s<dataBlock.nSetTypes;s++){
				if(frameList[s]!=null)
					for(FrameArray fa:frameList[s])
						fa.trim(setCount[s]);
			}
			if(nSets<0){
				UIWidgets.displayError("Out of memory during file read.  Please increase the amount of memory passed to the JVM to export this file.",pbar.getOriginalShell());
				nSets=0;
			}
			return nSets;
		}
	 
	
		public int setCount[];

	}



}
