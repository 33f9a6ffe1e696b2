package bellano.ftp;

import bellano.util.ResourceManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Provides functionality for the client side of the File Transfer Protocol (FTP).
 *
 * The users of this class can connect to an FTP server, authenticate a current session, navigate
 * within the remote file system, manage files and directories, transfer files both uploading or
 * downloading them and manage a local file system at the same time.
 */
public class FtpClient {
    
	/*
	 * MVS-to-ASCII translation table.
	 */
	private static final int mvsToAscii[] = {
    	0, 1, 2, 3, 156, 9, 134, 127,
    	151, 128, 10, 11, 12, 13, 14, 15,
    	16, 17, 18, 19, 157, 21, 8, 135,
    	24, 25, 146, 143, 28, 29, 30, 31,
		
    	128, 129, 130, 131, 132, 10, 23, 27,
    	136, 137, 138, 139, 140, 5, 6, 7,
    	144, 145, 22, 147, 148, 149, 150, 4,
    	152, 153, 154, 155, 20, 21, 158, 26,
		
    	32, 160, 161, 162, 163, 164, 165, 166,
    	167, 168, 155, 46, 60, 40, 43, 179,
    	38, 169, 170,  171, 172, 173, 174, 175,
    	176, 177, 33, 36, 42, 41, 59, 94,
		
    	45, 47, 178, 179, 180, 181, 182,  183,
    	184, 185, 124, 44, 37, 95, 62, 63,
    	186, 187, 188,  189, 190,  191, 192,  193,
    	194, 96, 58, 35, 64, 39,  61, 34,
    	
    	96, 97, 98, 99, 100, 101, 102,  103,
    	104, 105, 196,  197,  198,  199, 200,  201,
    	202,  106,  107,  108,  109,  110,  111,  112,
    	113,  114, 203, 204, 205, 206, 207, 208,
    	
    	209, 126, 115, 116, 117, 118, 119, 120,
    	121, 122, 210,  211,  212, 91,  214,  215,
    	216, 217,  218,  219,  220,  221,  222,  223,
    	224,  225,  226,  227,  228,  93,  230,  231,
    	
    	123, 65, 66, 67, 68, 69, 70, 71,
    	72, 73,  232,  233,  234, 235,  236,  237,
    	125, 74, 75, 76, 77, 78, 79, 80,
    	81, 82,  238, 239,  240,  241,  242,  243,
    	
    	92,  159,  83, 84, 85, 86, 87,  88,
    	89, 90,  244,  245,  246, 247,  248,  249,
    	48, 49, 50, 51, 52, 53, 54,  55,
    	56, 57, 250,  251, 252, 253,  254,  255
	};
    
	/*
	 * ASCII-to-MVS translation table.
	 */
    private static final int asciiToMvs[] = {
    	0, 1, 2, 3, 55, 45, 46, 47,
    	22, 5, 37, 11, 12, 13, 14, 15,
    	16, 17, 18, 19, 60, 21, 50, 38,
    	24, 25, 63, 39, 28, 29, 30, 31,
    		
    	64, 90, 127, 123, 91, 108, 80, 125,
    	77, 93, 92, 78, 107,  96, 75, 97,
    	240, 241, 242, 243, 244, 245, 246, 247,
    	248, 249, 122, 94, 76, 126, 110, 111,
    		
    	124, 193, 194, 195, 196, 197, 198, 199,
    	200, 201, 209, 210, 211, 212, 213, 214,
    	215, 216, 217, 226, 227, 228, 229, 230,
    	231, 232, 233, 173, 224, 189, 95, 109,
    	
    	121, 129, 130, 131, 132, 133, 134, 135,
    	136, 137, 145, 146, 147, 148, 149,	150,
    	151, 152, 153, 162, 163, 164, 165, 166,
    	167, 168, 169, 192, 106, 208, 161,	7,
    	
    	32, 33, 34, 35, 4, 20, 6, 23,
    	8, 9, 10, 27, 44, 128, 62, 26,
    	48, 49, 36, 51, 52, 53, 54, 40,
    	56, 57, 58, 59, 41, 42, 43, 21,
    	
    	160, 225, 142, 143, 154, 155, 156, 157,
    	158, 159, 170, 171, 172, 173, 174, 175,
    	176, 177, 178, 79, 180, 181, 182,	183,
    	184, 185, 186, 187, 188, 189, 190,	191,
    	
    	112, 113, 114, 115, 116, 117, 118,	119,
    	120, 250, 202, 203, 204, 205, 206,	207,
    	138, 139, 140, 141, 218, 219, 220,	221,
    	222, 223, 234, 235, 236, 237, 238,	239,
    		
    	144, 65, 66, 67, 68, 69, 70,	71,
    	72, 73, 81, 82, 83, 84, 85,	86,
    	87, 88, 89, 98, 99, 100, 101,	102,
    	103, 104, 105, 251, 252, 253, 254, 255
    };
    
    // Static initializer
    static {
    	defaultResManager = new ResourceManager("bellano.ftp.resource.ftp");
	}
    
    /*
     * Retrieves a locale specific message for a resource string.
     */
    protected ResourceManager resManager = defaultResManager;
	
    // Set the resource manager to be used with this client
    public void setResManager(ResourceManager resManager) {
    	if (resManager == null) {
    		throw new IllegalArgumentException("resManager == null");
    	}
    	this.resManager = resManager;
    }
    
    // Flag to set or unset the passive (PASV) commands to be used during data transfer.
    protected boolean passiveMode;
    
    // Switches to passive mode.
    public void setPassiveMode(boolean passiveMode) {
    	this.passiveMode = passiveMode;
    }
    
    // Debug mode
    protected boolean debug;

    // The default resource manager
    private static ResourceManager defaultResManager;
    
    // Local IP address used for the data transfer.
    protected InetAddress localAddress;
    // The remote host.
    
    protected String host;
    // The port of the interested service on the remote host.
    protected int port;
    // Authenticated name to access the account.

    protected String user;
    // Password to authenticate the current session to the service.
    protected String password;
    
    /*
     * Represents states of FtpClient regarding FTP session:
     * 0 = disconnected, 1 = connected, 2 = logged in.
     */
    protected int state = 0;
    
    // Connection timeout in milliseconds.
    protected int timeout;
    // Socket used for current FTP session.
    protected Socket socket;
    // Actual FTP input stream to message flow.
    protected BufferedReader reader;
    // Actual FTP output stream to message flow.
    protected PrintWriter writer;
    
	// Current working directory on the associated remote host.
    protected String remoteDir = "";
    // Current working directory on the local system.
    protected String localDir = "";
    // Cache of items in current working directory.
    protected Vector fileCache;
    
    // Type of system to be retrieved by FTP SYST command.
    protected String systemType = "";
    // Whether the remote host supports restarting a transfer (REST command).
    protected boolean restartSupported;
    // Current representation type to be used for file transfer (1 = ASCII, 2 = binary).
    protected int transferType = 1;
    // Data port announced by the server in passive mode.
    protected int dataPort;
    // Number of bytes read in the actual download process.
    protected int bytesRead;
    // Number of current retries of download process.
    protected int retryCount;
    // Maximum number of retries of download process.
    protected int maxRetries = 5;
  	// Number of bytes wrote in the actual upload process.
  	protected int bytesWritten;
    
    /*
     * The client connects to an FTP server on the port that corresponds to the destination resource specified in parameter. Then the
     * client verifies the welcome reply code from the server and updates the current state to Connected.
     */
     public void connect(String host, int port) throws FtpException {
		if (state == 1 || state == 2) {
		    disconnect();
		}
		FtpResponse reply;
		try {
			this.host = new String(host);
			this.port = port;
			socket = new Socket(host, port);
			localAddress = socket.getLocalAddress();
			if(this.timeout != 0) {
				socket.setSoTimeout(this.timeout);
			}
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			writer = new PrintWriter(socket.getOutputStream());
			reply = readResponse();
			int replyCode = reply.getCode();
			// Negative replies (4xx, 5xx) or no reply at all refuse the session
			if ((replyCode == 4)
			    || (replyCode == 5)
			    || (replyCode == 0)) {
			    	state = 0;
			    	reader.close();
			    	writer.close();
			    	socket.close();
					FtpException ftpEx = new FtpException(resManager.formatMessage("FTPE-03", host), reply);
			    	throw ftpEx;
			} else {			
			    state = 1;
			    return;
			}
		} catch (UnknownHostException unknownHostE) {
			logException(unknownHostE);
	    	FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-01", host));
	    	throw ftpE;
		} catch (IOException ioE) {
			logException(ioE);
		    FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-02", host));
		    throw ftpE;
		}
    }
    
    /*
     * Authenticates an existing FTP session with the user name and password credentials passed in parameter. If authentication
     * succeeded this method updates the state to LoggedIn.
     */
    
    public void login(String user, String password) throws FtpException {
		if (state == 1) {
		    this.user = user;
		    this.password = password;
		    FtpResponse resp = sendCommand("USER", user);
		    if (resp.getCode() == 3) {
		    	resp = sendCommand("PASS", password);
				if (resp.getCode() != 2) {
				    FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-05", user), resp);
				    throw ftpE;
				}
		    } else {
				if (resp.getCode() != 2) {
				    FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-04", user), resp);
				    throw ftpE;
				}
		    }
		    state = 2;
		    initSession();
		} else if (state == 0) {
		    FtpStateException ftpStE = new FtpStateException(resManager.getMessage("FTPE-1"));
		    throw ftpStE;
		}
    }
    
    /*
     * Disconnects a logged in or connected FTP session. This sets the FTP state to Ready.
     */
    public void disconnect() throws FtpException {
		if ((state == 1) || (state == 2)) {
		    try {
		    	sendCommand("QUIT", null);
		    	writer.close();
		    	reader.close();
		    	socket.close();
		    	state = 0;
		    	remoteDir = "";
			    if (fileCache != null && !fileCache.isEmpty()) {
					fileCache.removeAllElements();
			    }
			    systemType = "UNIX";
		    } catch (IOException e) {
		    	logException(e);
			    systemType = "UNIX";
		    }
		} else if (state == 0) {
		    FtpStateException ftpStE = new FtpStateException(resManager.getMessage("FTPE-1"));
		    throw ftpStE;
		}
    }
    
    /*
     * Sets the specified transfer mode. TYPE command is sent to the server only if the client
     * is already logged in.
     * Valid transfer modes are 1 (ASCII) or 2 (binary).
     */
    public void setTransferType(int newType) throws FtpException {
		if ((newType != 1) && (newType != 2)) {
		    throw new IllegalArgumentException("Invalid FTP transfer mode.");
		}
		if (state == 2) {
		    FtpResponse resp;
		    resp = sendCommand("TYPE",
		    	   	newType == 1
		    	   		? "A" : "I");
	    	if (resp.getCode() == 2) {
	    		this.transferType = newType;
	    	} else {
	    	    FtpException ftpE = new FtpException(
	    	    		resManager.formatMessage("FTPE-06",
					    		newType == 1
					    			? "ASCII" : "BINARY"), resp);
	    	    throw ftpE;
	    	}
		} else {
		    this.transferType = newType;
		}
    }
    
    /*
     * Changes the working directory on the associated host to the newly given one.
     * The newDir should be a relative path based on the current working directory.  
     * The cache holding the directory items (if any) will be invalidated also.
     */
    public void changeWorkingDirectory(String newDir) throws FtpException {
		if (newDir == null) {
		    throw new IllegalArgumentException("newDir == null");
		}
		ensureLoggedIn();
		FtpResponse reply;
		reply = sendCommand("CWD", newDir);
		if (reply.getCode() != 2) {
		    FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-07", newDir));
		    throw ftpE;
		}
		this.retrieveWorkingDirectory();
		if (fileCache != null) {
		    fileCache.removeAllElements();
		}
    }
    
    /*
     * Creates a new subdirectory on the remote host. The directory cache
     * will be invalidated also. 
     */
    public void makeDirectory(String dirName) throws FtpException {
		if (dirName == null) {
		    throw new IllegalArgumentException("dirName == null");
		}
		ensureLoggedIn();
		FtpResponse reply;
		reply = sendCommand("MKD", dirName);
		if (reply.getCode() != 2) {
		    FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-08", dirName));
		    throw ftpE;
		}
		fileCache = null;
    }
    
    /*
     * Deletes a subdirectory on the remote host.
     * The directory must be empty, so this does not work recursively.
     * The directory cache will be invalidated also. 
     */
    public void removeDirectory(String dirName) throws FtpException {
		if (dirName == null) {
		    throw new IllegalArgumentException("dirName == null");
		}
		ensureLoggedIn();
		FtpResponse reply;
		reply = sendCommand("RMD", dirName);
		if (reply.getCode() != 2) {
		    FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-09", dirName), reply);
		    throw ftpE;
		}
		fileCache = null;
    }
    
    /*
     * Deletes a file on the remote host within the actual working directory.
     * The directory cache will be invalidated also. 
     */
    public void deleteFile(String fileName) throws FtpException {
		if (fileName == null) {
		    throw new IllegalArgumentException("fileName == null");
		}
		ensureLoggedIn();
		FtpResponse reply;
		reply = sendCommand("DELE", fileName);
		if (reply.getCode() != 2) {
		    FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-10", fileName), reply);
		    throw ftpE;
		}
		fileCache = null;
    }
    
	/*
	 * Procedure for downloading a file to the local working directory.
	 * Transfer type will be set to binary in case of any associated remote
	 * host running MVS operating system.
	 * The file will be read from the actual remote working directory and
	 * be saved in localDir under the same name.
	 */
	public void downloadFile(String fileName) throws FtpException {
			if (fileName != null) {
				checkLocalPath(fileName);
			}
			downloadFileTo(fileName, fileName);
	}
	
	/*
	 * Verifies that the given name resolves to a file inside localDir.
	 */
	private void checkLocalPath(String fileName) throws FtpException {
		String localFileDir = getLocalDir();
		try {
			String base = new File(localFileDir + File.separatorChar).getCanonicalPath();
			String target = new File(localFileDir + File.separatorChar + fileName).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			if (!target.startsWith(base)) {
				throw new FtpException(resManager.formatMessage("FTPE-13", fileName));
			}
		} catch (IOException e) {
			logException(e);
			throw new FtpException(resManager.formatMessage("FTPE-13", fileName));
		}
	}
	
	/*
	 * Procedure for updloading a file specified by its name to the actual remote
	 * working directory. This is very similar to downloadFile, we set transfer type
	 * to binary if the transfer type set property is ascii and the associated remote
	 * host is running MVS OS. We use a FilterInputStream to read the bytes from file
	 * and we translate these bytes to MVS if needed then we pass the data to server.
	 */
	public void uploadFile(String fileName) throws FtpException {
		uploadFileTo(fileName, fileName);
	}
	
	/*
	 * Downloads the file named in the fileName param and saves it on the
	 * local file system with the name localFileName.
	 */
	public void downloadFileTo(String fileName, String localFileName) throws FtpException	{
	    if (fileName == null) {
		    throw new IllegalArgumentException("fileName == null");
		}
	    if (localFileName == null) {
		    throw new IllegalArgumentException("localFileName == null");
		}
		
	    ensureLoggedIn();
		boolean switchBackNeeded = false;
		if (this.transferType == 1 && systemType.equals("MVS")) {
		    switchBackNeeded = true;
		    setTransferType(2);
		}
		ServerSocket ss = null;
		Socket s = null;
		Socket pasvSocket = null;
		FilterInputStream dataIn = null;
	
		bytesRead = 0;
		retryCount = 0;
		boolean exception = false;
		String remoteFileDir = remoteDir;
		if (passiveMode) {
		    enterPassiveMode();
		    try {
		    	pasvSocket = new Socket(host, dataPort);
		    	if (timeout != 0) {
		    		pasvSocket.setSoTimeout(timeout);
		    	}
		    } catch (IOException e) {
		    	logException(e);
		    	throw new FtpException(resManager.formatMessage("FTPE-13", fileName));
		    }
		    FtpResponse reply = sendCommand("RETR", fileName);
		    if (reply.getCode() == 1) {
				try {
				    InputStream is = pasvSocket.getInputStream();
					byte buffer[] = new byte[1024];
					String localFileDir = getLocalDir();
					String localPath = new String(localFileDir + File.separatorChar	+ localFileName);
					RandomAccessFile rafile = new RandomAccessFile(localPath, "rw");
					rafile.setLength(0);
					int len = -1;
					try {
					    while ((len = is.read(buffer)) != -1) {
							try {
							    rafile.write(buffer, 0, len);
					    	} catch (IOException e) {
					    		logException(e);
							    is.close();
							    rafile.close();
							    FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-14", localFileName));
							    throw ftpE;
					    	}
						    bytesRead += len;
					    }
					} catch (IOException e) {
					    logException(e);
					    exception = true;
					}
					if (exception && ! systemType.equals("MVS") && restartSupported) {
					    retryDownloadToFile(rafile, remoteFileDir, fileName);
					} else if (exception) {
					    rafile.close();
					    FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-13", fileName));
					    throw ftpE;
					}
					is.close();
					rafile.close();
					reply = readResponse();
					if (reply.getCode() != 2) {
					    FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-13", fileName), reply);
					    throw ftpE;
					}
				
					if (!systemType.equals("MVS")) {
					    if (retryCount > 0) {
					    	this.changeWorkingDirectory(remoteFileDir + "/");
					    }
					}
				} catch (IOException e) {
					logException(e);
					throw new FtpException(resManager.formatMessage("FTPE-13", fileName));
				}
		    } else {
				try {
				    pasvSocket.close();
				} catch (IOException e) {
					logException(e);
				}
				FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-13", fileName), reply);
				throw ftpE;
		    }
		} else {
		    try {
				ss = new ServerSocket(0, 50, localAddress);
				if (timeout != 0) {
				    ss.setSoTimeout(timeout);
				}
		    } catch (IOException e) {
		    	logException(e);
		    	FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-13", fileName));
		    	throw ftpE;
		    }
		    this.sendPortCommand(ss);
		    FtpResponse reply = sendCommand("RETR", fileName);
		    if (reply.getCode() == 1) {
				try {
				    s = ss.accept();
				    dataIn = new BufferedInputStream(s.getInputStream());
				} catch (IOException e) {
					logException(e);
					FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-13", fileName));
					throw ftpE;
				}
		    } else {
				try {
				    ss.close();
				} catch (IOException e) {
					logException(e);
				}
				FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-13", fileName), reply);
				throw ftpE;
		    }
		    try {
				
				byte buffer[] = new byte[1024];
				int len = 0;
				
				String localFileDir = getLocalDir();
				String localPath = new String(localFileDir + File.separatorChar + localFileName);
				DataOutputStream dos = new DataOutputStream(new FileOutputStream(localPath));
				try {
				    while (len != -1) {
						len = dataIn.read(buffer);
						if (len == -1) {
						    break;
						}
						if (systemType.equals("MVS")) {
						    for (int i = 0; i < len; i++) {
								if (buffer[i] <= -1) {
								    buffer[i] = (byte) mvsToAscii[256	- (Math.abs(buffer[i]))];
				    			} else {
								    buffer[i] = (byte) mvsToAscii[buffer[i]];
								}
				    		}
				    	}
				    	try {
				        dos.write(buffer, 0, len);
						} catch (IOException e) {
							logException(e);
							s.close();
							dos.close();
							exception = true;
							break;
						}
						bytesRead += len;
				    }
				} catch (Throwable t) {
					dataIn.close();
				    s.close();
				    exception = true;
				}
				if (exception && !systemType.equals("MVS") && restartSupported) {
				    retryDownloadStream(dos, remoteFileDir, fileName);
				} else if (exception) {
				    dos.close();
				    FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-13", fileName));
				    throw ftpE;
				}
				dataIn.close();
				dos.close();
				s.close();
				ss.close();

				reply = readResponse();
				if (reply.getCode() != 2) {
				    FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-13", fileName), reply);
				    throw ftpE;
				}
				if (!systemType.equals("MVS")) {
				    if (retryCount > 0) {
				    	this.changeWorkingDirectory(remoteFileDir + "/");
				    }
				}

		    } catch (IOException e) {
		    	logException(e);
		    	FtpException ftpE = new FtpException();
		    	throw ftpE;
		    }
		}
		if (switchBackNeeded) {
		    setTransferType(1);
		}
    }
    
	/*
	 * Uploads the file on the remote host in the actual working
	 * directory with the name remoteFileName.
	 */
	public void uploadFileTo(String fileName, String remoteFileName) throws FtpException {
		
		if (fileName == null) {
		    throw new IllegalArgumentException("fileName == null");
		}
		if (remoteFileName == null) {
		    throw new IllegalArgumentException("remoteFileName == null");
		}
		
		ensureLoggedIn();
		
		/*
		 * MVS / binary check the transfer mode
		*/
		boolean switchBackNeeded = false;
		if (this.transferType == 1 && systemType.equals("MVS")) {
		    switchBackNeeded = true;
		    setTransferType(2);
		}
		
		ServerSocket ss = null;
		Socket pasvSocket = null;
		Socket s = null;
		OutputStream os = null;
		byte buffer[] = null;
		int len = 0;
		bytesWritten = 0;
		
		// Get the localFileName prepend localDir to it 
		String localFileDir = getLocalDir();
		String localPath = new String(localFileDir + File.separatorChar + fileName);
		DataInputStream dis = null;
		try {
		    dis = new DataInputStream(new FileInputStream(localPath));
		} catch (Exception e) {
			logException(e);
		    FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-15", fileName));
		    throw ftpE;
		} 
		
		if (!passiveMode) {
		    try {
				ss = new ServerSocket(0, 50, localAddress);
				if (timeout != 0) {
				    ss.setSoTimeout(timeout);
				}
		    } catch (IOException e) {
				logException(e);
				try {
				    dis.close();
				} catch (IOException ex) {
					logException(ex);
				}
				FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-16", fileName));
				throw ftpE;
		    }
		    sendPortCommand(ss);
		    FtpResponse reply = sendCommand("STOR", remoteFileName);
		    if (reply.getCode() == 1) {
				try {
				    s = ss.accept();
				    os = s.getOutputStream();
				} catch (IOException e) {
					logException(e);
					FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-16", fileName));
					throw ftpE;
				}
		    } else {
				try {
				    dis.close();
				    ss.close();
				} catch (IOException e) {
					logException(e);
				}
				FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-16", fileName), reply);
				throw ftpE;
		    }
		    try {
				buffer = new byte[1024];
				while ((len = dis.read(buffer)) > 0) {
				    if (systemType.equals("MVS")) {
						for (int i = 0; i < len; i++) {
						    if (buffer[i] <= -1) {
								buffer[i] = (byte) asciiToMvs[256 - (Math.abs(buffer[i]))];
						    } else {
								buffer[i] = (byte) asciiToMvs[buffer[i]];
		    				}
		    			}
		    		}
				    os.write(buffer, 0, len);
				    bytesWritten += len;
				}
				dis.close();
				os.close();
				s.close();
				ss.close();
				reply = readResponse();
				if (reply.getCode() != 2) {
				    FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-16", fileName), reply);
				    throw ftpE;
				}
		    } catch (IOException e) {
				logException(e);
				try {
				    dis.close();
				    s.close();
				    ss.close();
				    reply = readResponse();
				} catch (Exception ex) {
					logException(ex);
				}
				FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-16", fileName));
				throw ftpE;
		    }
		} else {
			enterPassiveMode();
			try {
			    pasvSocket = new Socket(host, dataPort);
			} catch (IOException e) {
				logException(e);
				FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-16", fileName));
				throw ftpE;
			}
			FtpResponse reply = sendCommand("STOR", remoteFileName);
			if (reply.getCode() == 1) {
			    try {
					os = pasvSocket.getOutputStream();
					buffer = new byte[1024];
					while ((len = dis.read(buffer)) > 0) {
				    	os.write(buffer, 0, len);
				    	bytesWritten += len;
					}
					dis.close();
					os.close();
					pasvSocket.close();
					reply = readResponse();
					if (reply.getCode() != 2) {
					    FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-16", fileName), reply);
					    throw ftpE;
					}
			    } catch (IOException e) {
				    try {
						dis.close();
				        pasvSocket.close();
				        reply = readResponse();
				    } catch (Exception ex) {
				    	logException(ex);
				    }
					FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-15", fileName));
					throw ftpE;
				}
		    } else {
		    	try {
			    	dis.close();
			    	pasvSocket.close();
			    } catch (IOException e) {
				    logException(e);
				}
				FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-16", fileName), reply);
				throw ftpE;
		    }
		}
		if (switchBackNeeded) {
		    setTransferType(1);
		}
		fileCache = null;
	}
	
    /*
     * Returns the name of the current working directory on the local file system.
     */
	public String getLocalDir() {
		return new String(localDir);
	}
	
	/*
	 * Changes the working directory on the actual local file system to the newly given
	 * one. The newDir should be a relative path based on 'this' current working directory
	 * or an absolute path.
	 */
	public void changeLocalDirectory(String newDir) throws FtpException	{
		// Not changed
		if (newDir.equals(".")) {
		    return;
		}
		if (newDir.equals("..")) {
		    String tmpDir = getLocalDir();
		    File dir = new File(tmpDir);
		    String branch = dir.getParent();
		    if (branch != null) {
		    	localDir = branch;
		    } else {
				FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-19", ".."));
				throw ftpE;
		    }
		    return;
		}
		
		String currDir = getLocalDir();
		File dir = new File(currDir);
		File file = new File(newDir);
		if (currDir.endsWith("\\")) {
		    currDir = new String(currDir.substring(0, currDir.length() - 1));
		}
		/* special case may the parameter be a real path on
		 * the system in this case we simply chdir to it  
		 */
		if (file.isAbsolute()) {
		    if (file.isDirectory()) {
		        localDir = newDir;
		    }
		} else if (file.equals("..")) {
		    // Up traversal
		    String branch = dir.getParent();
		    if (branch != null) {
		    	localDir = branch;
		    }
		} else {
		    File newFile = new File(currDir + File.separatorChar + newDir);
		    if (newFile.isDirectory()) {
		        localDir = new String(currDir + File.separatorChar + newDir);
		    }
		}
	}
	
	/* **************** *
	 * Helper functions *
	 * **************** */
	
	/*
	 * Reads a single response from FTP service actually active for the given client.
	 * This includes reading response text lines as well. When there are no responses
	 * from the service it will set the current FtpClient state to Ready.
	 */
	protected FtpResponse readResponse() {
		String line;
		int code = 0;
		StringBuffer response = new StringBuffer("");
		try {
			do {
					line = reader.readLine();
					debugLog(line);
				    if (line == null) {
	    				remoteDir = "";
	        			if (fileCache != null && !fileCache.isEmpty()) {
	            			fileCache.removeAllElements();
	        			}
	        			state = 0;
				        return new FtpResponse(0, "");
				    }
				    response.append(line + "\n");
	    	} while (!isFinalLine(line));
		} catch (IOException e) {
			logException(e);
		    remoteDir = "";
		    if (fileCache != null && !fileCache.isEmpty()) {
				fileCache.removeAllElements();
		    }
		    state = 0;
		    return new FtpResponse(0, "");
		} catch(Exception e){
			logException(e);
		    return new FtpResponse(0, "");
		}	
		code = Integer.parseInt(line.substring(0, 1));
		return new FtpResponse(code, response.toString());
	}
	
	/*
	 * Checks if a line in the FTP response is the last one.
	 * RFC 959 - File Transfer Protocol (FTP) states that
	 *         A three digit number followed by "-", followed by
	 *         any text, represents the start of a multi-line response.  All
	 *         subsequent lines of the response are text lines, until a line
	 *         beginning with the same three digit number, but followed
	 *         immediately by <space>, the rest of the line is optional, and
	 *         is text.
	 * This method returns true if in case of single line responses and the last
	 * line of multi-line responses.
	 */
	protected boolean isFinalLine(String line) {
	    if (line != null && line.length() >= 4 && Character.isDigit(line.charAt(0)) && Character.isDigit(line.charAt(1)) && Character.isDigit(line.charAt(2)) && line.charAt(3) == ' ') {
			return true;
	    }
		return false;
	}
	
	/*
	 * Sends a command to the FTP service and reads the next response. On error the
	 * response has the code 0.
	 */
	protected FtpResponse sendCommand(String command, String argument)	{
		String line = formatCommand(command, argument);
		writer.print(line);
		writer.flush();
	    debugLog(line);
		return readResponse();
	}
	
	/*
	 * Formats an FTP command with the String arguments supplied.
	 * This method suffixes the command with the special sequence <CR><LF> and
	 * returns the result as String.
	 */
	protected String formatCommand(String command, String argument) {
		if (argument == null) {
			return new StringBuffer(command).append("\r\n").toString();
		}
	    return new StringBuffer(command).append(" ").append(argument).append("\r\n").toString();
	}
	
	/*
	 * Gets the system type for active remote host. This method sends SYST FTP command to
	 * the host and then parses the response message.
	 * Recognized system types are MVS, VM, OS/400 and WINDOWS; otherwise the
	 * response text is kept.
	 */
	protected void detectSystemType() throws FtpException {
	 	ensureLoggedIn();
		// issue system command and retrieve system type
		FtpResponse response =  sendCommand("SYST", null);	
		if (response.getCode() == 2)	{
			this.systemType = response.getText();
	    	this.systemType = ((response.getText().toUpperCase().indexOf("MVS") < 0)
					? this.systemType : "MVS");
			this.systemType = ((response.getText().toUpperCase().indexOf("VM") < 0)
					? this.systemType : "VM");
			this.systemType = ((response.getText().toUpperCase().indexOf("OS/400") < 0)
				? this.systemType : "OS/400");
			this.systemType = ((response.getText().toUpperCase().indexOf("WINDOWS") < 0)
				? this.systemType : "WINDOWS");
	    } else {
	    	FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-17", "SYST"), response);
	    	throw ftpE;
	    }
	}
	
    /*
     * Retrieves the currently active directory on the remote ftp host
     */
    protected void retrieveWorkingDirectory() throws FtpException {
		ensureLoggedIn();
		FtpResponse reply =  sendCommand("PWD", null);
		if (reply.getCode() != 2) {
		    FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-17", "PWD"), reply);
		    throw ftpE;
		}
		StringTokenizer st = new StringTokenizer(reply.getText(), "\"");
		if (st.countTokens() < 2) {
			remoteDir = "";
			return;
		}
		st.nextToken();
		remoteDir = st.nextToken();
    }

	/*
	*  Checks if the restart feature is supported by the remote host or not
	*  The REST command is sent with an argument of zero and then we send an ABOR command, so that
	*  no data is actually transferred if the REST works. A negative response to REST means that
	*  it's not supported.
	*/
	protected void checkRestartSupport() throws FtpException {
		ensureLoggedIn();
		FtpResponse reply =  sendCommand("REST", "0");
		if (reply.getCode() ==  3) {
		    reply = sendCommand("ABOR", null);
		    this.restartSupported = true;
	    	debugLog("Restartable feature is able");
		} else {
		    this.restartSupported = false;
	    	debugLog("Restartable feature is disable");
		}
	}

	/*
	 * Sends a PORT command to the remote host. This is done by formatting the host and port
	 * specifications (as explained under RFC 959 - File Transfer Protocol (FTP)). We suppose that
	 * the given socket (actually netSocket come from a Java ServerSocket instance) is fully initialized
	 * and bound. 
	 */
	protected void sendPortCommand(ServerSocket netSocket) throws FtpException	{
		ensureLoggedIn();
		FtpResponse reply;
		reply = sendCommand("PORT", formatPortArgument(netSocket));
		if (reply.getCode() != 2) {
		    FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-17", "PORT"), reply);
		    throw ftpE;
		}
	}
	
	/*
 	 * Prepares the PORT command argument according to actual socket. Uses java.net.ServerSocket API
 	 * to get the actual information. The specifications and syntax of the argument of PORT command
 	 * are defined explicitly by RFC 959.
 	 */
	private String formatPortArgument(ServerSocket netSocket) {
		int port = netSocket.getLocalPort();
		int portHi;
		int portLow;
		try {
		    InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			logException(e);
	    	return "";
		}
		byte[] ipAddress = netSocket.getInetAddress().getAddress();
		short[] ip = new short[4];
		for (int i = 0; i <= 3; i++) {
		    ip[i] = (short) ipAddress[i];
		    if (ip[i] < 0) {
		        ip[i] += 256;
		    }
		}
		portHi = (port & 0xFF00) >> 8;
		portLow = port & 0x00FF;
		return ip[0] + "," + ip[1] + "," + ip[2] + "," + ip[3] + "," + portHi + "," + portLow;
	}
    
    /*
     * Sets the FTPClient into passive mode (Uses the PASV command).
     */
	public void enterPassiveMode() throws FtpException {
		ensureLoggedIn();
		FtpResponse reply =  sendCommand("PASV", null);
		if (reply.getCode() == 2) {
		    passiveMode = true; 
		    // Parse the reply to indentify the port number to be used
		    StringTokenizer st = new StringTokenizer(reply.getText(), ",");
		    for(int i = 0; i < 4; i++) {
				st.nextToken(); // Ignore the first 4 tokens
		    }
		    int hiPort = Integer.parseInt(st.nextToken());
		    int lowPort;
		    String tmp = st.nextToken();
		    // The last number may be followed by a right parenthesis
		    int iPos = tmp.indexOf(")");
		    if (iPos != -1) {
		    	lowPort = Integer.parseInt(tmp.substring(0, iPos));
		    } else {
		        lowPort = Integer.parseInt(tmp);
		    }
		    dataPort = (hiPort * 256) + lowPort;
		} else {
	    	FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-17", "LIST"), reply);
	    	throw ftpE;
		}
	}

    /* *************************
     * Download Retry Procedures
     * ************************* */
    
	private void retryDownloadStream(DataOutputStream dos,
	        String remoteFileDir, String fileName)
	        throws FtpException {
	    ServerSocket ss = null;
	    Socket pasvSocket = null;
	    Socket s = null;
	    
	    
	    for (int i = 1; i <= maxRetries; i++) {
			retryCount = i;
			disconnect();
			try {
			    ss.close();
			} catch (Throwable t) {
				logException(t);
			}
			try {
			    s.close();
			} catch (Throwable t) {
				logException(t);
			}
			try {
			    pasvSocket.close();
			} catch (Throwable t) {
				logException(t);
			}
			connect(host, port);
			login(user, password);
			changeWorkingDirectory(remoteFileDir);
			if (state == 2) {
			    if (!passiveMode) {
					try {
					    ss = new ServerSocket(0, 50, localAddress);
					    if (timeout != 0) {
				    		ss.setSoTimeout(timeout);
				    	}
					} catch (IOException e) {
						logException(e);
						continue;
					}
					sendPortCommand(ss);
					FtpResponse reply = sendCommand("REST", String.valueOf(this.bytesRead));
					if (reply.getCode() == 3) {
					    reply = sendCommand("RETR", fileName);
					    if (reply.getCode() == 1) {
					    	try {
								s = ss.accept();
								if (timeout != 0) {
								    s.setSoTimeout(timeout);
								}
						    } catch (IOException e) {
						    	logException(e);
						    	FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-13", fileName));
						    	throw ftpE;
						    }
						    try {
						    	InputStream is = s.getInputStream();
								byte[] buffer = new byte[1024];
								int bytes = 0;
								try {
								    while ((bytes = is.read(buffer)) != -1) {
										try {
								    	    dos.write(buffer, 0, bytes);
										} catch (IOException e) {
											logException(e);
								    	    dos.close();
								    	    FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-13", fileName));
								    	    throw ftpE;
										}
								    	bytesRead += bytes;
								    }
								    // the rest came through: the retry is done
								    s.close();
								    ss.close();
								    return;
								} catch (IOException e) {
									logException(e);
								}
							} catch (IOException e) {
								logException(e);
							}
						} else {
						    try {
						    	ss.close();
						    } catch (Throwable t) {
						    	logException(t);
						    }
						    try {
						    	s.close();
						    } catch (Throwable t) {
						    	logException(t);
						    }
						    try {
						    	pasvSocket.close();
						    } catch (Throwable t) {
						    	logException(t);
						    }
						    FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-13", fileName), reply);
						    throw ftpE;
						}
				    } else {
						try {
						    ss.close();
						} catch (IOException e) {
							logException(e);
						}
				    }
				} else {
				    enterPassiveMode();
				    try {
						pasvSocket = new Socket(host, dataPort);
						if (timeout != 0) {
				    		pasvSocket.setSoTimeout(timeout);
				    	}
					} catch (IOException e) {
						logException(e);
						continue;
					}
					FtpResponse reply =  sendCommand("REST", String.valueOf(this.bytesRead));
					if (reply.getCode() ==  3) {
					    reply = sendCommand("RETR", fileName);
					    if (reply.getCode() == 1) {
							try {
								InputStream is = pasvSocket.getInputStream();
						    	byte[] buffer = new byte[1024];
						    	int bytes = 0;
						    	try {
									while ((bytes = is.read(buffer)) != -1) {
											try {
								    	    	dos.write(buffer, 0, bytes);
											} catch (IOException e) {
											    logException(e);
								    	        dos.close();
								    	        FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-13", fileName));
								    	        throw ftpE;
											}
								    	    bytesRead += bytes;
									}
									// the rest came through: the retry is done
									pasvSocket.close();
									return;
								} catch (IOException e) {
									logException(e);
								}
							} catch (IOException e) {
								logException(e);
							}
						} else {
						    try {
						    	ss.close();
						    } catch (Throwable t) {
						    	logException(t);
						    }
						    try {
						    	s.close();
						    } catch (Throwable t) {
						    	logException(t);
						    }
						    try {
						    	pasvSocket.close();
						    } catch (Throwable t) {
						    	logException(t);
						    }
						    FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-13", fileName), reply);
						    throw ftpE;
						}
				    }
				}
			} else {
			    try {
			    	pasvSocket.close();
			    } catch (IOException e) {
			    	logException(e);
			    }
			    continue;
			}
	    }
	    // every retry failed
	    FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-13", fileName));
	    throw ftpE;
	}
    
	private void retryDownloadToFile(RandomAccessFile rafile, String remoteFileDir, String fileName)
	        throws FtpException {
	    ServerSocket ss = null;
	    Socket pasvSocket = null;
	    Socket s = null;
	    
	    for (int i = 1; i <= maxRetries; i++) {
			retryCount = i;
			disconnect();
			try {
			    ss.close();
			} catch (Throwable t) {
				logException(t);
			}
			try {
			    s.close();
			} catch (Throwable t) {
				logException(t);
			}
			try {
			    pasvSocket.close();
			} catch (Throwable t) {
				logException(t);
			}
			connect(host, port);
			login(user, password);
			changeWorkingDirectory(remoteFileDir);
			if (state == 2) {
			    if (!passiveMode) {
					try {
					    ss = new ServerSocket(0, 50, localAddress);
					    if (timeout != 0) {
				    		ss.setSoTimeout(timeout);
				    	}
					} catch (IOException e) {
						logException(e);
						continue;
					}
					sendPortCommand(ss);
					FtpResponse reply =  sendCommand("REST", String.valueOf(this.bytesRead));
					if (reply.getCode() !=  3) {
						// Restart refused: retry only if the data socket could not be closed
						try {
						    ss.close();
						} catch (IOException e) {
							logException(e);
							continue;
						}
						FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-13", fileName));
						throw ftpE;
				    }
				    reply = sendCommand("RETR", fileName);
				    if (reply.getCode() == 1) {
				    	try {
				    	    s = ss.accept();
				    	} catch (IOException e) {
				    		logException(e);
				    	    FtpException ftpE = new FtpException();
				    	    throw ftpE;
				    	}
				    } else {
				        try {
				        	ss.close();
				    	} catch (Throwable t) {
				    		logException(t);
				    	}
				    	try {
				    	    s.close();
				    	} catch (Throwable t) {
				    		logException(t);
				    	}
				    	try {
				    	    pasvSocket.close();
				    	} catch (Throwable t) {
				    		logException(t);
				    	}
				    	FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-13", fileName), reply);
				    	throw ftpE;
				    }
				    try {
						if (timeout != 0) {
				    		s.setSoTimeout(timeout);
				    	}
						InputStream is = s.getInputStream();
				    	byte[] buffer = new byte[1024];
				    	int bytes = 0;
				    	try {
							while ((bytes = is.read(buffer)) != -1) {
									try {
								    	rafile.write(buffer, 0, bytes);
									} catch (IOException e) {
									    logException(e);
								        rafile.close();
								        FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-13", fileName));
								        throw ftpE;
									}
								    bytesRead += bytes;
							}
							// the rest came through: the retry is done
							s.close();
							ss.close();
							return;
						} catch (IOException e) {
							logException(e);
						}
					} catch (IOException e) {
						logException(e);
					}
				} else {
				    enterPassiveMode();
				    try {
						pasvSocket = new Socket(host, dataPort);
						if (timeout != 0) {
				    		pasvSocket.setSoTimeout(timeout);
				    	}
					} catch (IOException e) {
						logException(e);
						continue;
					}
					FtpResponse reply =  sendCommand("REST", Integer.toString(this.bytesRead));
					if (reply.getCode() ==  3) {
					    reply = sendCommand("RETR", fileName);
					    if (reply.getCode() == 1) {
					    	try {
					    		InputStream is = pasvSocket.getInputStream();
					    		byte[] buffer = new byte[1024];
					    		int bytes = 0;
					    		try {
									while ((bytes = is.read(buffer)) != -1) {
										try {
								    		rafile.write(buffer, 0, bytes);
										} catch (IOException e) {
										    logException(e);
								        	rafile.close();
								        	FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-13",fileName));
								        	throw ftpE;
										}
										bytesRead += bytes;
									}
									// the rest came through: the retry is done
									pasvSocket.close();
									return;
								} catch (IOException e) {
									logException(e);
								}
							} catch (IOException e) {
								logException(e);
							}
						} else {
						    try {
						    	ss.close();
						    } catch (Throwable t) {
						    	logException(t);
						    }
						    try {
						    	s.close();
						    } catch (Throwable t) {
						    	logException(t);
						    }
						    try {
						    	pasvSocket.close();
						    } catch (Throwable t) {
						    	logException(t);
						    }
						    FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-13", fileName), reply);
						    throw ftpE;
						}
				    } else {
						try {
						    pasvSocket.close();
						} catch (IOException e) {
							logException(e);
						}
				    }
				}
			}
		}
		// every retry failed
		FtpException ftpE = new FtpException(resManager.formatMessage("FTPE-13", fileName));
		throw ftpE;
	}
    
	private void initSession() throws FtpException {
		detectSystemType();
		retrieveWorkingDirectory();
		this.checkRestartSupport();
		setTransferType(transferType);
		Properties props = new Properties(System.getProperties());
		String socksProxyHost = props.getProperty("socksProxyHost");
		String socksProxyPort = props.getProperty("socksProxyPort");
	    // Through a SOCKS proxy the server cannot connect back, so passive mode is needed there;
	    // otherwise the mode set by setPassiveMode stays.
	    if (socksProxyHost != null && socksProxyPort != null) {
			setPassiveMode(true);
	    }
	}

	protected void ensureLoggedIn() throws FtpStateException {
		if (state == 0) {
			FtpStateException ftpE = new FtpStateException(resManager.getMessage("FTPE-1"));
	    	throw ftpE;
		}
		if (state == 1) {
			FtpStateException ftpE = new FtpStateException(resManager.getMessage("FTPE-2"));
	    	throw ftpE;
		}
	}

	protected void debugLog(String message) {
	    if (debug) {
	    	System.out.println(message);
	    }
	}

	protected void logException(Throwable t) {
	    if (debug) {
	    	t.printStackTrace(System.out);
	    }
	}
}
