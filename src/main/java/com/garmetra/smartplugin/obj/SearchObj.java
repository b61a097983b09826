/*
 * Finds plugs on the local network by broadcasting a UDP search packet to port 20560 and turning
 * each reply into a PlugInformation entry. runSearch drives the loop: it builds the request with
 * getSearchHeader, sends it and waits briefly for one reply. Each reply goes through parsingPacket
 * and parsingSearchPacket, which decode the fixed byte layout into a clsCamInfo. addPlug then
 * drops duplicate MACs and fills the shared mPlugList, and runSearch returns a copy of it. One
 * instance is shared through getInstance, and isRunningSearch stops a second search from starting
 * while one runs.
 */
package com.garmetra.smartplugin.obj;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.CustomLogUtils;
import com.garmetra.smartplugin.data.PlugInformation;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class SearchObj {
	
	private static SearchObj mSearchObj ;
	
	/**
	 * Set for the length of runSearch and cleared in its finally block; a call made while it is
	 * set returns null at once.
	 */
	private boolean isRunningSearch;
	
    private static final String ACTIVITY_TAG= "SearchObj.";
    public static final int D_SEARCH_TIME = 3000;
    /**
     * Receive timeout in ms for each attempt, so one loop pass waits at most this long for a reply
     * before sending again.
     */
    private int DelayTimeout = 200;

    /*!------------- Protocol Related Define ------------*/
    private static final int D_AGENT_PORT           = 20560;

    private static final int D_LEN_MAC_ADDR     = 6;
    private static final int D_LEN_SIGNATURE    = 12;
    private static final String SIGNATURE      = "GARMETRA";


    private static final int D_REQUEST          = 0x00; /*Request         (use in Packet)    */
    private static final int D_RESPONSE         = 0x01; /*Response        (use in Packet)    */

    /*! -----------------  Error Define ------------------ */
    private static final int D_FAULT            = 0x02; /*Error Reply                     */

    /**
     * Request and reply share this header: 6 MAC bytes and 12 signature bytes, then a type byte at
     * offset 18, a function byte at 19 and two check bytes at 20 and 21.
     */
    private static final int HEADERSIZE = 22;//12+6+2+2;
    public final int D_POS_MAC_ADDR =0;
    private final int D_POS_FUNC_TYPE  = D_LEN_MAC_ADDR+D_LEN_SIGNATURE;
    private final int D_POS_FUNCTION  = D_LEN_MAC_ADDR+D_LEN_SIGNATURE+1;
    private final int D_POS_CHECKSUM  = D_LEN_MAC_ADDR+D_LEN_SIGNATURE+2;

    /**
     * Function byte of both the search request and its reply. With the layout in clsCamInfo, a
     * full reply needs 22 + 14 + 8 + 128 + 2 + 12 = 186 bytes (RECEIVERSIZE).
     */
    private static final int SEARCH_PLUG = 0xA1;
    // header + model name + FW version + name + web port + IP, subnet, gateway
    private static final int RECEIVERSIZE = HEADERSIZE + 14+8+128+2+4*3;

    /**
     * Filled by addPlug during one search and cleared at the start of the next; callers get a
     * copy, not this list.
     */
    private ArrayList<PlugInformation> mPlugList = new ArrayList<PlugInformation>();
    
    
    private SearchObj(){
    	
    }
    
	/**
	 * Lazily creates the single instance and checks again inside the lock, taken on
	 * PlugWorkerObj.class, so two threads starting together still get one object.
	 */
	public static SearchObj getInstance(){
		if (mSearchObj == null) {
            synchronized (PlugWorkerObj.class) {
                if (mSearchObj == null) {
                    mSearchObj = new SearchObj();
                }
            }
        }
        return mSearchObj;
	}
    
    /**********************************
    * Name            : getSearchHeader
    * Description     : Get Search Server Header
    * Parameter   : bADM - ADMIN or Not
    * Return value  : Search Send Data
    **********************************/
    public byte[] getSearchHeader(boolean bADM){
           // PC send Hello packet
    		
    		 int n;
             // Bytes 0-5 are set to 0xFF and bytes 6-17 hold the signature (8 characters, then 4
             // zeros). Byte 18 marks a request, byte 19 carries the search function, and bytes
             // 20-21 hold two fixed check bytes.
             byte[] bsSearch = new byte[HEADERSIZE];

             for (n=0;n < D_LEN_MAC_ADDR;n++)
                 bsSearch[n] = (byte)0xFF;

             for (n=0;n < D_LEN_SIGNATURE;n++){
                 if (n < SIGNATURE.length())
                     bsSearch[n+D_LEN_MAC_ADDR] = (byte)SIGNATURE.charAt(n);
                 else
                     bsSearch[n+D_LEN_MAC_ADDR] = 0;
             }
             
             bsSearch[D_POS_FUNC_TYPE] = D_REQUEST;
             bsSearch[D_POS_FUNCTION] =(byte) SEARCH_PLUG;

             bsSearch[D_POS_CHECKSUM+0] = (byte)0xFF;
             bsSearch[D_POS_CHECKSUM+1] = (byte)0x5E;
             
             return bsSearch;
    }
    
    public ArrayList<PlugInformation> runSearch(int trytimes, int maxsearch){
    	CustomLogUtils.e(ACTIVITY_TAG, "runSearch", CustomLogUtils.NORMAL_PRIORITY);
    	if (isRunningSearch) return null;
    	
    	mPlugList.clear();
    	
    	isRunningSearch = true;
        
        // 1024 bytes is well above the 186 a reply needs, and the buffer is zeroed before each
        // receive so a short reply cannot pick up bytes left by an earlier one.
        byte[] bsReceive = new byte[1024];
        
        // PC send hello packet
        byte[] bsSearch = getSearchHeader(false);
        // PC receive plug reply 
        
        DatagramSocket sDp = null;
        DatagramPacket rDp = null;
        int nTry = 0;
        // The loop ends when 3000 ms (D_SEARCH_TIME) have passed or trytimes sends have been made,
        // whichever comes first. Each pass sends once and takes at most one reply, so with
        // trytimes 5 at most 5 plugs are found.
        long nStart = System.currentTimeMillis();
        try{
            sDp = new DatagramSocket();
            sDp.setSoTimeout(DelayTimeout);
            do{
                nTry++;
                
                InetAddress hostAddress = InetAddress.getByName(System.getProperty("smartplug.search.address", "255.255.255.255"));
                sDp.setBroadcast(true);

                // Hello;
                DatagramPacket dpOut = new DatagramPacket(bsSearch, bsSearch.length, hostAddress, D_AGENT_PORT);
                sDp.send(dpOut);
                
                try{
                    Arrays.fill(bsReceive, (byte)0);
                    rDp = new DatagramPacket(bsReceive, bsReceive.length);

                    // Blocks for up to DelayTimeout ms; a timeout is swallowed below and just
                    // leads to the next send.
                    sDp.receive(rDp);
                    
                    clsCamInfo _info  = parsingPacket(rDp);

                	// A null from parsing (fault reply, other function or short packet) is ignored
                	// by addPlug.
                	addPlug(_info);

                    Thread.sleep(10);
                }catch (SocketTimeoutException e){
                	
                }catch (InterruptedException e){
                	
                }
            }while ( System.currentTimeMillis()<nStart+D_SEARCH_TIME && trytimes>nTry );

            sDp.close();
        }catch (SocketException e){
            e.printStackTrace();
        }catch (UnknownHostException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }finally{
        	isRunningSearch = false;
        	
        }
        
        // A copy is returned, so the caller's list stays intact when the next search clears
        // mPlugList.
        return new ArrayList<PlugInformation>(mPlugList);
    }
    
    /**
     * The first reply seen for a MAC wins, and later replies with the same MAC, compared without
     * regard to case, are dropped.
     */
    private void addPlug(clsCamInfo info) {
    	if(info != null){
    		if(mPlugList.size() > 0){
	    		for(PlugInformation _plug : mPlugList){
	    			if(_plug.getMAC().equalsIgnoreCase(info.strMacAddr)){	
	    				return;
	    			}
	    		}
    		}
    		PlugInformation _plug = new PlugInformation();
    		int _macsize = info.strMacAddr.length();
    		// The default name is "Plug" plus the last six MAC characters, or the whole MAC if it
    		// is shorter; for example, MAC 001122AABBCC gives PlugAABBCC.
    		String _defaultName = "Plug" + (info.strMacAddr.substring(_macsize -  (_macsize < 6 ? _macsize : 6), _macsize) );
    		_plug.setName( (info.strName == null || info.strName.length() < 1) ? _defaultName : info.strName);
    		_plug.setIP(info.strIPAddr);
    		_plug.setMac(info.strMacAddr);
    		_plug.setFWVersion(info.strFWVersion);
    		_plug.setPort(info.nWebPort);
    		_plug.setConnectMode(0);
    		_plug.setModel(info.strModelName);
    		// An unparsable firmware string leaves 0 here and so gives version 0. Models matching
    		// ModelNameList[1] always get version 50. Other models get 1 from firmware 1.09 up:
    		// "1.10" parses to 1.1 and gives 1, while "1.08" gives 0.
    		float _fwversion = 0;
    		try{
    			_fwversion = Float.parseFloat(info.strFWVersion);
    		}catch(NumberFormatException e){    			
    		}
    		
    		if(info.strModelName.equals(ConstantClass.ModelNameList[1])){
    			_plug.setVersion(50);
    		}else{
    			if(_fwversion < 1.09f){
    				_plug.setVersion(0);
	    		}else{
	    			_plug.setVersion(1);
	    		}   
    		}    
    		
    		mPlugList.add(_plug);
    	}
	}

	/**********************************
    * Name            : parsingPacket
    * Description     : Parsing receive UDP
    * Parameter   : dpRecv - UDP packet
    * Return value  : plug info, or null
    **********************************/
    private clsCamInfo parsingPacket(DatagramPacket dpRecv){

            return parsingPacket(dpRecv.getData(),dpRecv.getLength());
    }
    
    public clsCamInfo parsingPacket(byte[] bpData,int nDataLen){
    	
    	clsCamInfo _info = null;
        // Byte 18 is the packet type. A fault reply gives null, and only a response whose function
        // byte is the search code gets decoded.
        if(bpData[D_POS_FUNC_TYPE] == D_FAULT){//ERROR
        	 _info = null;
        }else if (bpData[D_POS_FUNC_TYPE] == D_RESPONSE){
            // The cast is needed because 0xA1 as an int is 161, while the signed byte read from
            // the packet is -95, so the two would never compare equal.
            if ( bpData[D_POS_FUNCTION] == (byte)SEARCH_PLUG ){//Search Packet
                _info =  parsingSearchPacket(bpData,nDataLen);
            }
        }

        return _info;
    }

    /**********************************
     * Name            : parsingSearchPacket
     * Description     : Parsing receive UDP ( Search Packet )
     * Parameter   : bpData - UDP Data
     *               nDataLen - data length
     * Return value  : plug info, or null if the data is too short
     **********************************/
    public clsCamInfo parsingSearchPacket(byte[] bpData,int nDataLen)
    {
        clsCamInfo info = null;
        
        byte[] bsTmp = new byte[256];
        
        // Anything shorter than 186 bytes yields null instead of a partly filled record.
        if (RECEIVERSIZE > nDataLen){	// length not enough
        }else{
            info = new clsCamInfo();
            System.arraycopy(bpData,D_POS_MAC_ADDR, info.bsMacAddr, 0, D_LEN_MAC_ADDR);
            // %02X prints a byte's unsigned value, so the MAC becomes 12 uppercase hex digits with
            // no separators; bytes 00 11 22 AA BB CC give 001122AABBCC.
            info.strMacAddr = String.format("%02X%02X%02X%02X%02X%02X",bpData[0],bpData[1],bpData[2],bpData[3],bpData[4],bpData[5]);

            // 5. Get Model Name (14 bytes) 
            Arrays.fill(bsTmp,(byte)0);
            System.arraycopy(bpData,info.D_POS_S_MODEL_NAME,bsTmp,0,info.D_LEN_S_MODEL_NAME);
            // Text fields are zero-padded, and trim removes the trailing zero characters along
            // with any spaces.
            info.strModelName = new String(bsTmp).trim();

            // 6. Get FW Version (8 bytes)
            Arrays.fill(bsTmp,(byte)0);
            System.arraycopy(bpData,info.D_POS_S_FW_Ver,bsTmp,0,info.D_LEN_S_FW_Ver);
            info.strFWVersion = new String(bsTmp).trim();

            // 7. Get Name (128 bytes)
            Arrays.fill(bsTmp,(byte)0);
            System.arraycopy(bpData,info.D_POS_S_NAME,bsTmp,0,info.D_LEN_S_NAME);
            info.strName = new String(bsTmp).trim();

            // 8. Get Web Port (2 bytes)
            info.nWebPort = byteToShort(bpData[info.D_POS_S_WEB_PORT+1], bpData[info.D_POS_S_WEB_PORT]);

            // 9. Get current IP
            Arrays.fill(bsTmp,(byte)0);
            System.arraycopy(bpData,info.D_POS_S_IP_ADDRESS,bsTmp,0,info.D_LEN_S_IP_ADDRESS);
            // Each byte is masked with 0xff so values above 127 print as 192 rather than -64, and
            // Locale.ENGLISH keeps the digits plain ASCII.
            info.strIPAddr  = String.format(Locale.ENGLISH, "%d.%d.%d.%d",bsTmp[0]&0xff,bsTmp[1]&0xff,bsTmp[2]&0xff,bsTmp[3]&0xff);

            // 10. get subnet
            Arrays.fill(bsTmp,(byte)0);
            System.arraycopy(bpData,info.D_POS_S_SUBNET,bsTmp,0,info.D_LEN_S_SUBNET);
            info.strSubnet  = String.format(Locale.ENGLISH, "%d.%d.%d.%d",bsTmp[0]&0xff,bsTmp[1]&0xff,bsTmp[2]&0xff,bsTmp[3]&0xff);

            // 11. get gateway
            Arrays.fill(bsTmp,(byte)0);
            System.arraycopy(bpData,info.D_POS_S_GATEWAY,bsTmp,0,info.D_LEN_S_GATEWAY);
            info.strGateway =  String.format(Locale.ENGLISH, "%d.%d.%d.%d",bsTmp[0]&0xff,bsTmp[1]&0xff,bsTmp[2]&0xff,bsTmp[3]&0xff);
        }
        return info;
    }

    /**
     * Holds one decoded search reply. Its offsets follow the 22-byte header: model name at 22,
     * firmware at 36, name at 44, web port at 172, IP at 174, subnet at 178 and gateway at 182.
     */
    public class clsCamInfo{
         // 資訊
        public byte[] bsMacAddr;            // mac address
        public String strMacAddr;
        public String strIPAddr;            // IP address  
        public String strSubnet;            // SubNet 
        public String strGateway;           // Gateway
        public int nWebPort;               // Web Port    
        public String strPassword;          // User Password
        public String strName;              // Name
        public String strModelName;         // model name
        public String strFWVersion;         // FW version

        /*存放資訊起始位置.長度*/
        public final int D_LEN_S_MODEL_NAME    = 14;       
        public final int D_LEN_S_FW_Ver        = 8;        
        public final int D_LEN_S_NAME          = 128;      
        public final int D_LEN_S_WEB_PORT      = 2; 
        public final int D_LEN_S_IP_ADDRESS    = 4;        
        public final int D_LEN_S_SUBNET        = 4;
        public final int D_LEN_S_GATEWAY       = 4;
    
        public final int D_POS_S_MODEL_NAME    = HEADERSIZE;
        public final int D_POS_S_FW_Ver        = D_POS_S_MODEL_NAME+D_LEN_S_MODEL_NAME;
        public final int D_POS_S_NAME          = D_POS_S_FW_Ver+D_LEN_S_FW_Ver;
        public final int D_POS_S_WEB_PORT      = D_POS_S_NAME+D_LEN_S_NAME;
        public final int D_POS_S_IP_ADDRESS    = D_POS_S_WEB_PORT+D_LEN_S_WEB_PORT;
        public final int D_POS_S_SUBNET        = D_POS_S_IP_ADDRESS+D_LEN_S_IP_ADDRESS;
        public final int D_POS_S_GATEWAY       = D_POS_S_SUBNET+D_LEN_S_SUBNET;
        
        public boolean bPnV;

        /**
         * Every string starts empty, so a field that no reply fills reads as "" rather than null.
         */
        public clsCamInfo(){ 
        	bsMacAddr = new byte[D_LEN_MAC_ADDR];
            
             strMacAddr ="";
             strIPAddr="";            // IP address			
             strSubnet="";            // SubNet 
             strGateway="";
             nWebPort=0;               // Web Port		
             strPassword="" ;          // User Password 
             strName="";             // Name 
             strModelName="";         // model name
             strFWVersion="";         // FW version
             bPnV=false;
        }
        
        @Override
        public String toString(){
            String strInfo =
                    "MAC : "+strMacAddr+", "+
                            "IP : "+strIPAddr+", "+
                            "Port : "+nWebPort+", "+
                            "Model : "+strModelName+", "+
                            "FW : "+strFWVersion+", "+
                            "Name : "+strName+", "+
                            "Password : "+strPassword;
            return strInfo;
        }
    }

    /**
     * Joins two bytes into an unsigned 16-bit value with b1 as the high byte. The web port is
     * passed as (offset+1, offset), so it is stored low byte first; bytes 0x90 then 0x1F give
     * 0x1F90 = 8080.
     */
    public int byteToShort(byte b1, byte b2)
    {

    	int h = (b1<<8)&0xff00;
    	int l = b2&0xff;
    	
        return ( h + l);
    }
    
    /**
     * Reads the flag that runSearch holds set while a search runs.
     */
    public boolean isRunningSearch(){    	
    	return isRunningSearch;
    }
}
