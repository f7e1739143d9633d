/*
 * Scans a plugin zip for entries ending in "Agent.class" and loads each through
 * JexSystemClassManager, keeping classes that implement IJexAgentService. For each kept class it
 * builds a JexAgentServiceInfo whose id comes from @JexAgentService or, failing that, the zip's
 * file name without its extension. Public methods marked @JexAgentWork become its works, and only
 * services with at least one work are listed. A failing entry is recorded as the error message and
 * scanning goes on with the next entry.
 */
package jex.agent.service;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jex.agent.annotation.JexAgentService;
import jex.agent.annotation.JexAgentWork;
import jex.sys.JexSystemClassManager;
import jex.util.StringUtil;

public class JexAgentServiceLoader {

	public static final String KEY_AGENT = "jex/agent";
	private List<JexAgentServiceInfo> _listClassInfos = new LinkedList<JexAgentServiceInfo>();
	private String _strErrorMessage = null; 
	
	private File _file = null;
	
	public JexAgentServiceLoader(File file) throws IOException {
		
		_file = file;
		
	}
	
	public File getFile() {
		return _file;
	}
	
	/**
	 * This returns true whenever the zip opened and was scanned, even if single entries failed, so
	 * callers must also check getErrorMessage; the zip is closed in every case.
	 */
	public boolean loadPluginServiceInfo() {
		
		if (getFile() != null) {
			
			ZipFile zipFile = null;
			try {
				
		    	zipFile = new ZipFile(_file);
				loadAnnotationInfo(zipFile);
				return true;
			}catch(Throwable t) {
				t.printStackTrace();
				setErrorMessage("plugind 검증중 오류가 발생 하였습니다."
						, _file.getAbsolutePath()
						, "\n" + StringUtil.toString(t));
			}finally {
				if (zipFile != null) {
					try {zipFile.close();}catch(Throwable e){}
				}
			}
		}
		return false;
	}
	/**
	 * "plugin-a.jar" gives "plugin-a"; the cut is at the last dot, so "a.b.jar" gives "a.b". Every
	 * unannotated service in the same file gets this same id.
	 */
	private String getDefaultServiceId() {
		
		String strTmp = _file.getName();
		int nIndex = strTmp.lastIndexOf(".");
		return strTmp.substring(0, nIndex);
	}
	public List<JexAgentServiceInfo> getJexAgentServiceInfos(){
		return _listClassInfos;
	}
	public int getJexAgentServiceInfoSize(){
		return _listClassInfos.size();
	}
	
	private void loadAnnotationInfo(ZipFile zipFile) throws IOException{

		if (zipFile != null) {
        	Enumeration<? extends ZipEntry> entries = zipFile.entries();

        	ZipEntry entry = null;

        	String strClass = null;
        	Class<?> agentClass = null;
        	Method method[] = null;
        	Annotation annotation[] = null;
        	String strServiceId = null;
        	JexAgentServiceInfo serviceClassInfo = null;
        	while(entries != null && entries.hasMoreElements()){
        		
        		try {
	        		entry = entries.nextElement();
	
	        		if (entry != null && !entry.isDirectory() && entry.getName().endsWith("Agent.class")) {
	        			
	        			strClass = entry.getName();
	        			// strip ".class" and turn the entry path into a class name
	        			strClass = strClass.replace("/", ".").replace('\\', '.').substring(0, strClass.length() - 6);
	        			// For example, "com/x/FooAgent.class" becomes "com.x.FooAgent", since the
	        			// last 6 characters are ".class".
	        			agentClass = JexSystemClassManager.getClass(strClass);
	        			if (agentClass != null) {
	        				if (IJexAgentService.class.isAssignableFrom(agentClass)) {
	
	        					strServiceId = null;
	        					
	        					annotation = agentClass.getAnnotations();
	        					for(Annotation anno : annotation) {
	        						
	        						if (anno instanceof JexAgentService) {

	        							JexAgentService serviceAnno = (JexAgentService) anno;
	
	        							strServiceId = serviceAnno.id();
	        						}
	        					}
	        						
	    						if (strServiceId == null) {
	    							strServiceId = getDefaultServiceId();
	    						}
	    						
	    						// Class.newInstance needs an accessible no-argument constructor.
	    						// getMethods returns public methods, inherited ones included, so
	    						// inherited @JexAgentWork methods also become works.
	    						serviceClassInfo = new JexAgentServiceInfo(strServiceId, (IJexAgentService) agentClass.newInstance(), getFile());
	    						method = agentClass.getMethods();
	    						for(Method m : method) {
	    							
	    							annotation = m.getAnnotations();
	    							for(Annotation anno : annotation) {
	    								if (anno instanceof JexAgentWork) {
	    									JexAgentWork workAnno = (JexAgentWork) anno;
	    									serviceClassInfo.addAgentWerviceWorkInfo(new JexAgentServiceWorkInfo(serviceClassInfo, workAnno.id(), workAnno.name(), m));
	    								}
	    							}
	    						}
	    						// A service without works is dropped, and its instance is never
	    						// initiated.
	    						if (serviceClassInfo.getWorkSize() > 0) {
	    							_listClassInfos.add(serviceClassInfo);
								}
	        				}
	        			}else {
	        				
							// A class that cannot be resolved is thrown here so that the catch
							// below records it like any other failure.
							throw new ClassNotFoundException(strClass);
	        			}
	        		}
        		}catch(Throwable t) {
        			t.printStackTrace();
        			System.out.println("plugin 검증중 오류가 발생 하였습니다. :: " + _file.getAbsolutePath());
        			setErrorMessage("plugin 검증중 오류가 발생 하였습니다."
        					, _file.getAbsolutePath()
        					, "\n" + StringUtil.toString(t));
        		}
        	}
		}
	}
	
	
	public String getErrorMessage() {
		return _strErrorMessage;
	}
	
	/**
	 * The parts are joined with ","; each call replaces the previous message, so only the last
	 * error is kept, and getErrorMessage stays null while none occurred.
	 */
	private void setErrorMessage(String ... msg) {
		
		_strErrorMessage = null;
		if (msg != null) {

			StringBuilder sb = new StringBuilder();
			for(String s : msg) {
				
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(s);
			}
			_strErrorMessage = sb.toString();
		}
	}
}
