package wfr.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import unnamed.a;

public class JS {
  private static Map<String,String> paths = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
  private static Object semaphore = new Object();
  private static Logger logger = Logger.getLogger(JS.class);
  private static boolean loaded = false;
  public static String getPath(String identifier) {
    String val = paths.get(identifier);
    if(val == null){
      val = "";
    }
    return identifier + val;
  }
  
  private static String createFileHash(File obj) {
    synchronized (semaphore) {
      String fName = RandomGUID.newGUID();
      try {
        fName = Functions.fileMD5(obj);
      }catch (Exception e) {
        logger.error("", "", e);
      }
      fName = a.a("") + fName;
      paths.put(obj.getAbsolutePath(), fName);
      paths.put(obj.getAbsolutePath().replace(WFRConfig.dir()+File.separatorChar, 
      	"").replace('\\', '/'), fName);
      
      paths.put(a.a("")+WFRConfig.getServletContextName()+a.a("")+obj.getAbsolutePath().replace(WFRConfig.dir()+File.separatorChar, 
        "").replace('\\', '/'), fName);
      
      
      return fName;
    }
  }
  
  private static void getJSFiles(File kdir, List<File> li) {
  	File[] l = kdir.listFiles();
  	if(l != null && li != null) {
  		for(File k : l){
  			if(k.isDirectory()) {
  				getJSFiles(k, li);
  			}else{
  				if(k.getName().endsWith(a.a(""))){
  					li.add(k);
  				}
  			}
  		}
  	}
  }
  
  public static void reloadHash(String path) {
    File file = new File(Functions.fixPath(WFRConfig.dir()+File.separatorChar+path));
    createFileHash(file);    
  }
  
  public static void load() {
    if(!loaded) {
      synchronized (semaphore) {
        if(!loaded) {
          logger.debug(a.a(""));
          List<File> rets = new ArrayList<File>();
          getJSFiles(new File(WFRConfig.dir()), rets);
          for(Iterator<File> i=rets.iterator();i.hasNext();) {
            File obj = i.next();
            createFileHash(obj);
          }
          loaded = true;
        }
      }
    }
  }
}
