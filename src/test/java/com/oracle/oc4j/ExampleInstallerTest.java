/*
 * Checks a command-line installer end to end by launching it as a separate JVM inside a fresh copy
 * of a web-app directory, feeding its standard input and capturing its merged output and exit
 * code. Each test makes its own copy with webApp, calls run one or more times, then checks the
 * printed messages, status and the files left on disk. Because run overwrites the shared status
 * field, a test must check status before its next run call.
 */
package com.oracle.oc4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the installer as a child process in a copy of target/default-web-app, which the build lays
 * out from stubs/: it reads user.dir, runs jar in its working directory and calls System.exit.
 */
public class ExampleInstallerTest {
  /**
   * Only an installed web.xml holds START_MARKER, and only an uninstalled one holds WARNING, so
   * together they tell the two states apart.
   */
  private static final String START_MARKER = "Examples start here. -->";
  private static final String WARNING = "<!-- The examples are not installed";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Exit code of the most recent run call, set by waitFor.
   */
  private int status;

  @Test
  public void installWithFlag() throws Exception {
    File dir = webApp("default-web-app");
    // With the flag and empty input, the install must succeed without any answer on standard
    // input.
    String out = run(dir, "", "install", "doInstallInsecureExamples");
    assertEquals(out, 0, status);
    assertTrue(out, out.contains("The examples were installed successfully."));
    String webXml = read(new File(dir, "WEB-INF/web.xml"));
    assertTrue(webXml, webXml.contains(START_MARKER));
    assertFalse(webXml, webXml.contains(WARNING));
    assertTrue(read(new File(dir, "index.html")).contains("<a href=examples/jsp>JSP Test Page</a>"));
    assertTrue(new File(dir, "examples/jsp/index.html").exists());
    assertTrue(new File(dir, "examples/servlets/index.html").exists());
    assertFalse(new File(dir, "WEB-INF/examples_web.xml").exists());
  }

  @Test
  public void promptInstallsOnYesAndAbortsOtherwise() throws Exception {
    // Separate yes/ and no/ parents keep the two runs apart while each copy still ends in
    // default-web-app, the name the installer accepts.
    File yes = webApp("yes/default-web-app");
    String out = run(yes, "y\n", "install");
    assertTrue(out, out.contains("y/n"));
    assertTrue(read(new File(yes, "WEB-INF/web.xml")).contains(START_MARKER));

    File no = webApp("no/default-web-app");
    // Snapshots are taken before the run so the abort can be shown to leave both files
    // byte-for-byte unchanged.
    String webXml = read(new File(no, "WEB-INF/web.xml"));
    String index = read(new File(no, "index.html"));
    out = run(no, "n\n", "install");
    assertTrue(out, out.contains("Installation was aborted."));
    assertEquals(webXml, read(new File(no, "WEB-INF/web.xml")));
    assertEquals(index, read(new File(no, "index.html")));
  }

  @Test
  public void uninstallAfterInstall() throws Exception {
    File dir = webApp("default-web-app");
    String webXml = read(new File(dir, "WEB-INF/web.xml"));
    String index = read(new File(dir, "index.html"));
    run(dir, "", "install", "doInstallInsecureExamples");
    String out = run(dir, "", "uninstall");
    assertEquals(out, 0, status);
    assertTrue(out, out.contains("The examples were uninstalled successfully."));
    // The shipped files hold the warning and the not-installed text, so both come back unchanged.
    assertEquals(webXml, read(new File(dir, "WEB-INF/web.xml")));
    assertEquals(index, read(new File(dir, "index.html")));
    assertFalse(new File(dir, "examples/jsp/index.html").exists());
    assertFalse(new File(dir, "examples/servlets/index.html").exists());
  }

  @Test
  public void wrongArgumentsPrintTheUsage() throws Exception {
    File dir = webApp("default-web-app");
    // The cases are no arguments, an unknown command, install with a wrong second word, and a
    // misspelled command; each must exit with 1 and print the usage line.
    String[][] calls = { {}, { "deploy" }, { "install", "yes" },
                         { "instal", "doInstallInsecureExamples" } };
    for (int i = 0; i < calls.length; i++) {
      String out = run(dir, "", calls[i]);
      assertEquals(out, 1, status);
      assertTrue(out, out.contains("java -jar ExampleInstaller.jar install|uninstall"));
    }
  }

  @Test
  public void wrongLocationAndMissingArchiveFail() throws Exception {
    // This copy has the same contents but is named examples, so only the directory name differs.
    String out = run(webApp("examples"), "", "uninstall");
    assertEquals(out, 1, status);
    assertTrue(out, out.contains("must be run from a valid default-web-app directory"));

    File dir = webApp("default-web-app");
    // The archive is removed so the install fails on the missing zip rather than on anything else.
    new File(dir, "ri-examples.zip").delete();
    out = run(dir, "", "install", "doInstallInsecureExamples");
    assertEquals(out, 1, status);
    assertTrue(out, out.contains("The ri-examples.zip file was not found"));
  }

  @Test
  public void indexWithoutMarkersPutsBackTheBackups() throws Exception {
    File dir = webApp("default-web-app");
    String webXml = read(new File(dir, "WEB-INF/web.xml"));
    // The replacement index.html lacks the markers the installer edits around, so the run must
    // fail with 1 and leave web.xml as it was before.
    Files.write(new File(dir, "index.html").toPath(), "<html></html>\n".getBytes(StandardCharsets.UTF_8));
    String out = run(dir, "", "install", "doInstallInsecureExamples");
    assertEquals(out, 1, status);
    assertTrue(out, out.contains("index.html, appears to be corrupted"));
    assertEquals(webXml, read(new File(dir, "WEB-INF/web.xml")));
  }

  // A fresh copy of target/default-web-app under the temporary folder.
  private File webApp(String path) throws IOException {
    File dir = new File(tmp.getRoot(), path);
    // The path is relative to the test JVM's working directory, so the tests only find the stubs
    // when run from the project root.
    copy(new File("target/default-web-app"), dir);
    return dir;
  }

  private void copy(File from, File to) throws IOException {
    // Files.copy without a replace option throws if the target exists, so every webApp path in one
    // test must be distinct.
    if (from.isDirectory()) {
      to.mkdirs();
      String[] names = from.list();
      for (int i = 0; i < names.length; i++) {
        copy(new File(from, names[i]), new File(to, names[i]));
      }
    } else {
      Files.copy(from.toPath(), to.toPath());
    }
  }

  // Runs the installer in dir with input on its standard input; returns its output, sets status.
  private String run(File dir, String input, String... args) throws Exception {
    // The command uses the java binary of the running JVM, then the classpath and main class, with
    // the caller's arguments copied in from index 4.
    String[] command = new String[4 + args.length];
    command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    command[1] = "-cp";
    command[2] = new File("target/classes").getAbsolutePath();
    command[3] = "com.oracle.oc4j.ExampleInstaller";
    System.arraycopy(args, 0, command, 4, args.length);
    // Merging stderr into stdout lets the tests find error messages in the single returned string.
    Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    OutputStream stdin = process.getOutputStream();
    stdin.write(input.getBytes(StandardCharsets.UTF_8));
    // Closing stdin signals end of input, so a prompt that reads past the supplied text gets end
    // of stream instead of waiting.
    stdin.close();
    InputStream stdout = process.getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    // All output is read before waitFor, so the child never stalls on a full pipe.
    while ((n = stdout.read(buffer)) != -1) {
      out.write(buffer, 0, n);
    }
    status = process.waitFor();
    return out.toString("UTF-8");
  }

  private static String read(File file) throws IOException {
    // Decoding as UTF-8 lets before-and-after contents be compared as strings.
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}
