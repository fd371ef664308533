/*
 * Wraps a JacORB client connection to one server node. InitORB configures the ORB and the identity
 * prefix, the naming context is resolved lazily on the first lookup, and objects are then fetched
 * by identity-prefixed name. On top of that it caches one volume management service and a table
 * from volume name to physical path, which turns volume URIs into file paths. InitORB must run
 * first, otherwise the context stays null and lookups return null; close destroys the context and
 * then the ORB.
 */
package com.taltatro.dbsync.filesync;

import com.taltatro.base.common.log.ServerWithLog4j;
import com.taltatro.base.common.resource.CommonProperties;
import com.taltatro.corba.common.VCIError;
import com.taltatro.corba.framework.data.PvolumeInfo;
import com.taltatro.corba.framework.method.FrameworkService;
import com.taltatro.corba.logon.method.LogonFactory;
import com.taltatro.corba.logon.method.LogonFactoryHelper;
import com.taltatro.corba.volumn.method.VolumnFactory;
import com.taltatro.corba.volumn.method.VolumnFactoryHelper;
import com.taltatro.corba.volumn.method.VolumnManagement;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

public final class ORBHelper
{
	private NamingContextExt _context = null;
	private ORB _orb = null;
	private VolumnManagement _volService = null;
	private String _strIdentity = "";
	private boolean writeLogInfo = false;	
	
	public boolean isWriteLogInfo() {
		return writeLogInfo;
	}

	/**
	 * The no-argument form turns on info logging and close-error logging.
	 */
	public ORBHelper()
	{
		this(true);
	}

	public ORBHelper(boolean writeLogInfo)
	{
		this.writeLogInfo = writeLogInfo;
	}



	public void InitORB(String ServerNodeIP,String identity)
	{
		// With no address the ORB stays null, so later lookups find no naming context.
		if (ServerNodeIP == null || ServerNodeIP.isEmpty())
			return;
		
		//初始化jacorb设置
		Properties props = new Properties();
		props.put("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
		props.put("org.omg.CORBA.ORBSingletonClass", "org.jacorb.orb.ORBSingleton");
		// No retries and a 15 second connect timeout keep an unreachable node from stalling the
		// caller for long.
		props.put("jacorb.retries", "0"); // 出错时不重试
		props.put("jacorb.connection.client.connect_timeout", "15000"); // 设置连接超时
		props.put("jacorb.connection.client.idle_timeout", "5000"); // 设置连接为空闲状态的延时
		// An address host:port becomes corbaloc::host:port/NameService as the initial naming
		// reference.
		String nameService=String.format("corbaloc::%s/NameService",ServerNodeIP);
		props.put("ORBInitRef.NameService", nameService);
		_orb = ORB.init(new String[0], props);
		
		
        this._strIdentity  = identity;
        // A null or empty identity falls back to the instance identity, which prefixes every name
        // looked up.
        if(this._strIdentity == null || this._strIdentity.isEmpty())
        {
        	this._strIdentity = CommonProperties.InstanceIdentity();
        }
		if(this.isWriteLogInfo())
    	{
     		ServerWithLog4j.logger.info("InitORB OK");
    	}
	}
	
	public void InitNameContext()
	{
		try
		{
			// Failures here are only logged, which leaves _context null for getObjectByName to
			// detect.
			if(_orb==null){
				throw new Exception("The ORB is not initialized!");
			}
			if(this._context ==null)
                this._context = NamingContextExtHelper.narrow(_orb.resolve_initial_references("NameService"));
            if(this.isWriteLogInfo())
            {
            	ServerWithLog4j.logger.info("InitNameContext OK");
            }
		}
		catch (InvalidName in)
		{
			 ServerWithLog4j.logger.error(in.getMessage(), in);
		} 
		catch (Exception e) 
		{
			 ServerWithLog4j.logger.error(e.getMessage(), e);
		}
	}
	public String getNameContextIOR()
	{
	 return	this._context.toString();
	}
	
	public VolumnManagement getVolumnService(String serviceName) throws Exception
	{
		// The first resolved service is cached and returned on every later call, whatever
		// serviceName is passed.
		if (this._volService != null)
        {
            return this._volService;
        }
        try
        {
            VolumnFactory vf = VolumnFactoryHelper.narrow(getObjectByName(serviceName));
            if(vf == null )
            {
            	throw new VCIError("getVolumnService fail", new String[]{""});
            }
            this._volService = vf.getVolumnService();
            return this._volService;
        }
        catch (VCIError ve)
        {
        	ve.printStackTrace();
        	throw ve;
          
        }
	}
	public org.omg.CORBA.Object getObjectByName(String name) throws Exception
	{
       
        // Objects are bound under the identity followed by the name, so identity X and name
        // LogonFactoryService resolve XLogonFactoryService.
        String strObjName = this._strIdentity + name;
        if (this._context == null)
        {
            InitNameContext();
        }
        if (this._context == null)
        {
            return null;
        }
        return this._context.resolve_str(strObjName);
	}

	private Map<String, String> mapVolPath = new HashMap<String, String>();
	public String getFilePath(String fileUri)
	{
		// A URI such as data:/a/b.txt splits into volume data and path /a/b.txt, and with data
		// mapped to /srv/vol the result is /srv/vol/a/b.txt. A missing separator, or one at
		// position 0, gives an empty string, and an unknown volume returns the path part
		// unchanged.
		int nPos = fileUri.indexOf(":/");
	    if (nPos <= 0)
	    {
	        return "";
	    }
	    String vol = fileUri.substring(0, nPos);
	    String filename = fileUri.substring(nPos + 1);

	    // The table loads on first use; if the server lists no volumes it stays empty and is
	    // reloaded on every call.
	    if (mapVolPath.isEmpty())
	    {
	        try {
				InitVolumePath();
			} catch (Exception e) {
				e.printStackTrace();
				// The failure surfaces as an unchecked exception because this method declares
				// none.
				throw new RuntimeException(e);
			}
	    }
	    if (mapVolPath.containsKey(vol))
	    {
	    	filename = mapVolPath.get(vol) + filename;
	    }
	    return filename;
	}

	private void InitVolumePath() throws Exception
	{
		LogonFactory lf = LogonFactoryHelper.narrow(getObjectByName("LogonFactoryService"));
	    if (lf == null)
		{
		 throw new VCIError("get LogonFactoryService fail", new String[]{""});
		}
	    FrameworkService fs = lf.getFrameworkService();
	    for (PvolumeInfo v : fs.getAllPvolumes())
	    {
	        mapVolPath.put(v.name, v.path);
	    }
	}
	
	/**
	 * A destroy failure is logged only when logging is on, and the field then keeps its reference.
	 */
	public void close()
	{
	
	   if(this._context !=null)
	   {
		  try {
				this._context.destroy();
				this._context=null;
		  	} 
		  catch (Exception e) 
		  	{
			  if(this.isWriteLogInfo())
			  {
				  ServerWithLog4j.logger.error(e.getMessage());
			  }
		  	}
	   }
	   if(this._orb != null)
	   {
		  try {
				this._orb.destroy();
				this._orb=null;
			} 
		  catch (Exception e) 
		  	{
			  if(this.isWriteLogInfo())
			  {
				  ServerWithLog4j.logger.error(e.getMessage());
			  }
		  	}
	   }
	}

}
