/*
 * Switches a web application's examples on or off by rewriting two text files in place and by
 * adding or deleting files from an archive. Both operations check the working directory, back up
 * web.xml and index.html, then use regex replacements to swap a marked block in each file. When a
 * replacement or I/O step fails, the backups are renamed back over the originals and the process
 * exits with status 1. Install unpacks ri-examples.zip with the jar tool and splices its
 * examples_web.xml into web.xml. Uninstall puts a warning comment in that place and deletes each
 * path named in the archive.
 */
package com.oracle.oc4j;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A utility class that (un)installs OC4J examples:
 * <UL>
 * <LI> by activating/deactivating the example-related entries in the <i>web.xml</i> file.
 * <LI> by activating/deactivating the hyper links of the corresponding <i>index.html</i> section.
 * <UL>
 *
 * @see install()
 * @see uninstall() 
 */
public class ExampleInstaller {
  /**
   * Holds the index.html text for each state and the regex that finds the block between the
   * section markers.
   */
  private static final class IndexString {   
    private static String INSTALLED_TXT = "                           <p>Click on the links below to perform a quick check of your installation:</p>\n" +
      "                           <ul>\n" +
      "                             <li><a href=examples/jsp>JSP Test Page</a></li>\n" +
      "                             <li><a href=examples/servlets>Servlet Test Page</a><br></li>\n" +
      "                           </ul>\n" +
      "                           <p>Many of these examples do not conform the Oracle Secure Coding Standards. Oracle recommends that\n" +
      "                           they be uninstalled except when being used in demonstration and testing\n" +
      "                           environments. Running the following command from the default-web-app\n" +
      "                           directory will remove them: java -cp . com.oracle.oc4j.ExampleInstaller uninstall.</p>\n";

    private static String UNINSTALLED_TXT = "                           <p>The examples are not installed because many of them do not meet the Oracle Secure Coding Standards\n" +
      "                           and may not conform to your organization's secure coding standards.\n" +
      "                           They will introduce significant security vulnerabilities. However,\n" +
      "                           they can be installed, from the j2ee/home/default-web-app directory  with the following command:\n" +
      "                           \\\"java -jar ExampleInstaller.jar install\\\" </p>\n";

    /**
     * Group 1 lazily captures whole lines after the begin marker, up to the line holding the end
     * marker. The end line's leading whitespace and the marker itself stay outside group 1, so
     * they survive a replacement. The marker is matched without its closing ">".
     */
    private static String PATTERN =
      "<!--Begin Example Section-->[ \\t]*\\n" +
      "((.*\\n)*?)[ \\t]*" + 
      "<!--End Example Section--";
      
  } 

  /**
   * Holds the web.xml patterns for the warning block and for the example block, plus the warning
   * text itself.
   */
  private static final class WebXmlString {
    /**
     * Group 1 runs from the start of the warning comment to the first line ending with its closing
     * sentence, so install replaces the whole comment.
     */
    private static String NO_EXAMPLE_PATTERN = 
      "(<!-- The examples are not installed(?:.*\\n)*?" +
      ".*strongly discouraged in other environments. -->)";

    /**
     * Group 1 includes both marker comments, so a later uninstall finds this pattern only if the
     * inserted text carries both markers again.
     */
    private static String EXAMPLE_PATTERN = 
      "(<!-- Definitions for JSP and Servlet Reference Implementation\\. Examples start here\\. -->[ \\t]*\\n" +
      "((.*\\n)*?)[ \\t]*" + 
      "<!-- Definitions for JSP and Servlet Reference Implementation\\. Examples end here\\. -->)";

    /**
     * Uninstall writes this text; its first and last lines are what NO_EXAMPLE_PATTERN searches
     * for, so the text and that pattern must change together.
     */
    private static String NO_EXAMPLE_WARNING = 
    "<!-- The examples are not installed because many of them do not meet the Oracle\n" +
    "     Secure Coding Standards and may not conform to your organization's secure coding standards. \n" +
    "     They will introduce significant security vulnerabilities. They can nonetheless be installed \n" +
    "     by invoking the following command: \n" + 
    "         \\\"java -jar ExampleInstaller.jar install\\\" \n" +
    "     from the j2ee/home/default-web-app directory.\n" +
    "     Such a deployment may be reasonable in testing, demonstration, or development environments but \n" + 
    "     is strongly discouraged in other environments. -->";
  }
  
  /**
   * Set by the second command-line argument; when true, install skips the interactive prompt.
   */
  private boolean agreed      = false;
  /**
   * Set by validateLocation; every other path is built from it.
   */
  private String  cwd;
  private File    riExamplesFile;
  private File    webXmlFile;
  /**
   * Stay null until backup runs; cleanBackup checks for that.
   */
  private File    webXmlBackupFile;
  private File    indexFile;
  private File    indexBackupFile;
  /**
   * Named in the message printed by failed.
   */
  private String  operation;

  public static void main(String[] args) {
    new ExampleInstaller().run(args);
  }

  private void activateExamplesInIndex() {
    replace(IndexString.INSTALLED_TXT, IndexString.PATTERN, readFile(indexFile),
            indexFile);
  }

  private void activateExamplesInWebXml() {
    // Read replacement string extracted from the ri-examples.zip
    File   exFile = new File(cwd + File.separator + "WEB-INF" + File.separator + 
                             "examples_web.xml" );
    // failed restores the backups and exits, so the rest of the method is not reached.
    if (!exFile.exists()) {
        failed("Missing examples_web.xml in the ri-examples.zip: " + exFile);  
    }
    String replacement = readFile(exFile).toString();
    StringBuffer fileContent = readFile(webXmlFile);
    // The warning block left by an earlier uninstall is replaced first; otherwise an existing
    // example block is replaced, so installing twice rewrites it.
    if (find(WebXmlString.NO_EXAMPLE_PATTERN, fileContent)) {
           replace(replacement, WebXmlString.NO_EXAMPLE_PATTERN, fileContent, webXmlFile);
    } else { 
           replace(replacement, WebXmlString.EXAMPLE_PATTERN, fileContent, webXmlFile);
    }
    // The extracted fragment is removed once it has been spliced in.
    exFile.delete();
  }

  /**
   * Each copy goes to a uniquely named temp file beside its original. A failure here only exits,
   * because nothing has been edited yet.
   */
  private void backup() {
    try {
      webXmlBackupFile = File.createTempFile("web.xml", ".bu.", webXmlFile.getParentFile());
      writeFile(webXmlBackupFile, readFile(webXmlFile));
      indexBackupFile = File.createTempFile("index.html", ".bu", indexFile.getParentFile());
      writeFile(indexBackupFile, readFile(indexFile));
    } catch (IOException ioe) {
      exit("Failed to backup the web.xml or index.html." + ioe.toString());
    }
  }

  /**
   * run calls this after success or an aborted prompt. Failures exit earlier, and restore has
   * already moved the backups back by then.
   */
  private void cleanBackup() {
    if (webXmlBackupFile != null) {
      webXmlBackupFile.delete();
    }
    if (indexBackupFile != null) {
      indexBackupFile.delete();
    }
  }

  private void deactivateExamplesInIndex() {
    replace(IndexString.UNINSTALLED_TXT, IndexString.PATTERN, 
            readFile(indexFile), indexFile);
  }

  private void deactivateExamplesInWebXml() {
    StringBuffer fileContent = readFile(webXmlFile);
    // Falling back to the warning pattern lets a second uninstall rewrite the warning in place
    // instead of reporting corruption.
    if (find(WebXmlString.EXAMPLE_PATTERN, fileContent)) {
           replace(WebXmlString.NO_EXAMPLE_WARNING, WebXmlString.EXAMPLE_PATTERN, 
                   fileContent, webXmlFile);
    } else { 
           replace(WebXmlString.NO_EXAMPLE_WARNING, WebXmlString.NO_EXAMPLE_PATTERN, 
                   fileContent, webXmlFile);
    }
  }

  /**
   * Ends the JVM with status 1, so callers never see this method return.
   */
  private void exit(String error) {
    if (error != null) {
      System.out.println(error);
    }
    System.exit(1);
  }

  /**
   * The finally block makes the message and exit run even if restore throws.
   */
  private void failed(String error) {
    try {
    restore();
    } finally {
    System.out.println("The operation, " + operation + ", failed.");
    exit(error);
    }
  }
  
  /**
   * Uses the same flags as replace, so a true result means replace will match the same content.
   */
  private boolean find(String regex, StringBuffer fileContent) {
    Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
    Matcher  matcher= pattern.matcher(fileContent);
    return matcher.find();
  }

  /**
   * Copy the files from the distribution area to the default-web-app directory, it:
   * <BR><LI>(1)  validates we're running from the proper directory
   * <BR><LI>(2)  backs up web.xml and index.html
   * <BR><LI>(3)  extracts the examples zip files
   * <BR><LI>(4)  enables the examples in the index and web.xml files
   */
  public void install() {
    operation = "install";
    validateLocation();
    backup();
    try {                 
      // waitFor blocks until extraction ends, so examples_web.xml exists before it is looked up. A
      // failed extraction then shows up as the missing-file error.
      Runtime.getRuntime().exec("jar -xf ri-examples.zip").waitFor();
      activateExamplesInWebXml();
      activateExamplesInIndex();
    } catch (Exception e) {
      System.out.println("The installation failed.");
      failed(e.toString());
    } 
    // Reached only when no step called failed, because failed exits.
    System.out.println("The examples were installed successfully.");
  }
  
  /**
   * Reads one char at a time in the platform default charset and stops when read returns no
   * positive value. A missing file raises a RuntimeException rather than calling failed.
   */
  public StringBuffer readFile(File file) {
    StringBuffer buffer = new StringBuffer();
    FileReader reader;
    try {
      reader = new FileReader(file);
    } catch (FileNotFoundException e) {
      throw new RuntimeException("file (" + file + ") not found.");
    }
    try {
      int ch;
      while ((ch = reader.read()) > 0) {
        buffer.append((char) ch);
      }
      reader.close();
    } catch (IOException e) {
      failed(e.toString());
    }
    return buffer;
  }
  
  //
  // Find the pattern, and replace the first group with replacement
  //
  private void replace(String replacement, String regex, StringBuffer fileContent, 
                       File file) {
    Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
    Matcher  matcher= pattern.matcher(fileContent);
    // Only group 1 of the first match is changed. For example, in "<!--Begin Example
    // Section-->\nx\n  <!--End Example Section-->", group 1 is "x\n", so the two spaces and the
    // end marker remain.
    if (matcher.find()) {
      fileContent.replace(matcher.start(1), matcher.end(1), replacement);
      // The caller's buffer is edited in place and then written out whole.
      writeFile(file, fileContent);
    } else {
        try {
            // getCanonicalPath can throw IOException, so the catch retries with the bare file
            // name.
            failed("The file, " + file.getCanonicalPath() + 
                   ", appears to be corrupted");
        } catch (Throwable t) {
            failed("The file, " + file.getName() + 
                   ", appears to be corrupted");
        }
    }
  }

  /**
   * Restores web.xml first, then index.html.
   */
  private void restore() {
    restore(webXmlBackupFile, webXmlFile);
    restore(indexBackupFile, indexFile);
  }

  /**
   * Deleting the target first frees its path for renameTo, which also uses up the backup file.
   */
  private void restore(File backup, File file) {
    file.delete();
    backup.renameTo(file);
  }
    
  /**
   * Accepts install or uninstall, optionally followed by the consent word; any other input calls
   * usage, which exits.
   */
  private void run(String[] args) {
    if (args.length == 2) {
      if ("doInstallInsecureExamples".equals(args[1])) {
        agreed = true;
      } else {
        usage();
      }
    } else if (args.length != 1) {
      usage();
    }
    // With one or two arguments, the first must be install or uninstall.
    if (!"install".equals(args[0]) && !"uninstall".equals(args[0])) {
      usage();
    }
    // A fresh instance does the work; this one only holds the parsed flag.
    ExampleInstaller installer = new ExampleInstaller();
    if ("install".equals(args[0])) {
      if (agreed) {
        installer.install();
      }  else {
        System.out.println("Many of these examples do not meet the Oracle Secure Coding Standards and will introduce significant vulnerabilities. Do you accept to install them anyway? y/n");
        try {
          // Only the first byte from standard input is checked; anything other than 'y' aborts.
          if (System.in.read() == 'y') {
            installer.install();
          } else {
            System.out.println("Installation was aborted.");
          }
        } catch (IOException ioe) {
          failed(ioe.toString());
        }
      }
    } else {
      installer.uninstall();
    }
    installer.cleanBackup();
  }

  /**
   * Remove the examples installed by the install method, it:
   * <BR><LI>(1)  validates we're running from the proper directory
   * <BR><LI>(2)  backs up web.xml and index.html
   * <BR><LI>(3)  disables the examples in the web.xml and index files
   * <BR><LI>(4)  removes the files installed
   */
  public void uninstall() {
    // web.xml and index.html are edited before any deletion. An archive read error calls exit, not
    // failed, so the edited files stay as written.
    operation = "uninstall";
    validateLocation();
    backup();
    deactivateExamplesInWebXml();
    deactivateExamplesInIndex();
    try {
      // delete every file listed in the examples archive
      ZipFile zipFile = new ZipFile(riExamplesFile);
      Enumeration entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = (ZipEntry) entries.nextElement();
        // The result of delete is ignored, so missing paths are skipped silently; File.delete does
        // not remove a non-empty directory.
        File target = new File(cwd + File.separator + entry.getName());
        target.delete();
      }
      zipFile.close();
    } catch (IOException ioe) {
      exit(ioe.toString());
    }
    System.out.println("The examples were uninstalled successfully.");
  }

  /**
   * run depends on this method not returning.
   */
  private void usage() {
    System.out.println("This command requires one argument.");
    exit("   java -jar ExampleInstaller.jar install|uninstall");
  }

  private void validateLocation() {
    cwd = System.getProperty("user.dir");
    // Only the directory name's suffix is checked. Each exit in this method happens before any
    // backup or edit, so no restore is needed.
    if (cwd == null || !cwd.endsWith("default-web-app")) {
      exit("The installer must be run from a valid default-web-app directory");
    }

    riExamplesFile = new File(cwd + File.separator + "ri-examples.zip");
    if (!riExamplesFile.exists()) {
      exit("The ri-examples.zip file was not found in the default-web-app " +
           "directory. Please check your installation.");
    }

    webXmlFile = new File(cwd + File.separator + "WEB-INF" + File.separator + "web.xml");
    if (!webXmlFile.exists()) {
      exit("The web.xml file was not found in the WEB-INF directory. " +
           "Please check your installation.");
    }

    indexFile = new File(cwd + File.separator + "index.html");
    if (!indexFile.exists()) {
      exit("The index.html file was not found in the default-web-app " +
           "directory. Please check your installation.");
    }
  }
  
  //
  // Write contents into a file.
  // An unreadable file is first checked out with "ade co -nc".
  // 
  public void writeFile(File file, StringBuffer content) {
    try {
        String path = file.getPath();
        if (!file.canRead()) {
            // An external command is started for an unreadable file; exec does not wait for it to
            // finish.
            Runtime.getRuntime().exec("ade co -nc " + path);
        }
        // A unique name is reserved and then freed so that the old file can be renamed onto it.
        // The new content is then written at the original path, and the old file is removed.
        File tmpFile = File.createTempFile(file.getName(), ".bak", file.getParentFile());
        tmpFile.delete();
        file.renameTo(tmpFile);
        // create a new File from the original path
        file = new File(path);
        // FileWriter uses the default charset, the same one readFile uses.
        FileWriter writer = new FileWriter(file);
        writer.write(content.toString());
        writer.flush();
        writer.close();
        // The moved-aside original is deleted only after the write succeeds. On an IOException,
        // failed restores from the backup files instead.
        tmpFile.delete();
    } catch (IOException e) {
      failed(e.toString());     
    }
  }
}
