/*
 * Opens one agent archive as a class path and reports the services it declares. Every .class entry
 * is turned into a class name and loaded through this loader; each class that implements
 * IJexAgentService contributes one JexAgentServiceInfo per JexAgentService annotation it carries,
 * built from the annotation's id, name and default flag. getServoceInfos drives the scan and
 * closes the lazily opened ZipFile afterwards.
 */
package jex.agent.server.data;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jex.agent.annotation.JexAgentService;
import jex.agent.service.IJexAgentService;

/** 
 * JexAgent目录下所有的IJexAgentService实现类加载类
 */
public class JexAgentServiceInfoLoader extends URLClassLoader {
    /** JAR包文件 */
    private File _file = null;

    /** JAR包解析对象 */
    private ZipFile _zipFile = null;

    /**
     * 构造器
     * @param file JAR包文件
     * @throws IOException 取得文件路径时，抛出该异常
     */
    public JexAgentServiceInfoLoader(File file) throws IOException {
        // The parent is this class's loader, so under parent-first delegation classes the parent
        // can see, such as IJexAgentService, resolve to the same types the isAssignableFrom and
        // instanceof checks below compare against.
        this(JexAgentServiceInfoLoader.class.getClassLoader(), file);
    }

    /**
     * 构造器
     * @param parent 父类classLoader
     * @param file 目标jar文件
     * @throws IOException 生成URL的时候，抛出该异常
     */
    private JexAgentServiceInfoLoader(ClassLoader parent, File file) throws IOException {
        // The canonical path is used for the class-path URL, while _file keeps the path as given.
        super(new URL[] { file.getCanonicalFile().toURI().toURL() }, parent);
        _file = file;
    }

    /**
     * jar文件的取得
     * @return jar文件
     */
    public File getFile() {
        return _file;
    }

    /**
     * jar文件数据获取对象的取得
     * @return jar文件数据获取对象
     * @throws IOException 创建ZipFile数据抛出该异常
     */
    protected ZipFile getZipFile() throws IOException {
        // Opened lazily and cached; after closeZipFile a later call reopens it.
        if (_zipFile == null) {
            _zipFile = new ZipFile(this.getFile());
        }

        return _zipFile;
    }

    /**
     * jar文件的关闭
     */
    protected void closeZipFile() {
        if (_zipFile != null) {
            try {
                _zipFile.close();
            } catch (Throwable e) {
                // do nothing.
            }

            _zipFile = null;
        }
    }

    /**
     * Agent服务信息的取得
     * @return Agent服务信息
     */
    public List<JexAgentServiceInfo> getServoceInfos() {
        try {
            return loadAnnotationInfo();
        } catch (IOException ie) {
            ie.printStackTrace();
        } finally {
            // The finally block closes the archive whether the scan returns or throws.
            closeZipFile();
        }

        // Reached only when opening or reading the archive throws IOException.
        return null;
    }

    /**
     * 获取所有带JexAgentService注解的服务类，并收集注解的信息
     * @throws IOException 创建ZipFile数据抛出该异常
     */
    private List<JexAgentServiceInfo> loadAnnotationInfo() throws IOException {
        List<JexAgentServiceInfo> result = new LinkedList<>();
        if (this.getZipFile() != null) {
            Enumeration<? extends ZipEntry> entries = this.getZipFile().entries();
            ZipEntry entry = null;
            String className = null;
            Class<?> agentClass = null;
            Annotation[] classAnnotations = null;
            while (entries != null && entries.hasMoreElements()) {
                try {
                    entry = entries.nextElement();
                    // 只解析.class文件
                    if (entry == null || entry.isDirectory() || !entry.getName().endsWith(".class")) {
                        continue;
                    }
                    className = entry.getName();
                    // Maps an entry path to a binary class name: a/b/Svc.class becomes
                    // a.b.Svc.class, then the last 6 characters are cut, giving a.b.Svc; replace
                    // keeps the length, so the original length is still correct.
                    className = className.replace("/", ".").replace('\\', '.').substring(0, className.length() - 6);

                    agentClass = this.loadClass(className);
                    // Classes that do not implement the service interface are skipped even if they
                    // carry the annotation.
                    if (agentClass == null || !IJexAgentService.class.isAssignableFrom(agentClass)) {
                        continue;
                    }
                    classAnnotations = agentClass.getAnnotations();
                    for (Annotation annotation : classAnnotations) {
                        if (annotation instanceof JexAgentService) {
                            JexAgentService serviceAnno = (JexAgentService) annotation;
                            result.add(new JexAgentServiceInfo(serviceAnno.id(), serviceAnno.name(), serviceAnno.defaultService()));
                        }
                    }
                } catch (Throwable t) {
                    // A load or link failure of one entry, including errors, is printed and the
                    // scan continues with the next entry.
                    t.printStackTrace();
                }
            }
        }

        return result;
    }
}
