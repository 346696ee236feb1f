/*
 * Tests run patchgen as a separate JVM and check its exit code, its messages and the patchgen.s
 * file it leaves behind. runWith starts the child on target/classes in the per-test temporary
 * folder, merges stderr into stdout, and stores the text and exit code in the shared fields. Every
 * run call overwrites those fields, so each assertion reads the most recent run. written names
 * where the child's file should appear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs patchgen as its users do: a child process in a temporary working directory, with
 * ORACLE_HOME at the library that the build puts in target/lib.
 */
public class patchgenTest
{
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /**
   * Exit code of the last child process, set only after it has ended.
   */
  private int exit;
  /**
   * Combined stdout and stderr of the last child, used as the failure message in assertions.
   */
  private String output;

  private void runWith(String oracleHome, String... args) throws Exception
  {
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "-cp", new File("target/classes").getAbsolutePath(), "patchgen"));
    command.addAll(Arrays.asList(args));
    ProcessBuilder builder = new ProcessBuilder(command).directory(dir.getRoot()).redirectErrorStream(true);
    builder.environment().put("ORACLE_HOME", oracleHome);
    Process process = builder.start();
    // Draining the merged stream before waitFor keeps the child from blocking on a full pipe.
    output = new String(process.getInputStream().readAllBytes());
    exit = process.waitFor();
  }

  private void run(String... args) throws Exception
  {
    runWith(new File("target").getAbsolutePath(), args);
  }

  private File written()
  {
    return new File(dir.getRoot(), "patchgen.s");
  }

  @Test
  public void commitWritesApplyAndRecoverPatches() throws Exception
  {
    run("commit", "-pi", "5,7", "-rb", "3");
    assertEquals(output, 0, exit);
    assertTrue(output, output.contains("Note: Successfully committed"));
    // Each list ends with a 0 entry, so "-pi 5,7" yields 5, 7, 0.
    assertEquals("\t.data\n\t.globl apply_patches\napply_patches:\n\t.long 5\n\t.long 7\n\t.long 0\n"
        + "\t.globl recover_patches\nrecover_patches:\n\t.long 3\n\t.long 0\n", Files.readString(written().toPath()));
  }

  @Test
  public void recoverSwapsTheLists() throws Exception
  {
    run("recover", "-pi", "5,7", "-rb", "3");
    assertEquals(output, 0, exit);
    assertTrue(output, output.contains("Note: Successfully rolled back .s file"));
    String s = Files.readString(written().toPath());
    assertTrue(s, s.contains("apply_patches:\n\t.long 3\n\t.long 0\n"));
    assertTrue(s, s.contains("recover_patches:\n\t.long 5\n\t.long 7\n\t.long 0\n"));
  }

  @Test
  public void computePrintsTheTableAndWritesNoFile() throws Exception
  {
    run("compute", "-pi", "5", "-verbose");
    // compute is expected to exit 1 even though it prints its success line.
    assertEquals(output, 1, exit);
    assertTrue(output, output.contains("apply patch 5\n"));
    assertTrue(output, output.contains("apply_patches:\n\t.long 5\n\t.long 0\n"));
    assertTrue(output, output.endsWith("Patchgen compute successful\n"));
    assertFalse(written().exists());
  }

  @Test
  public void badInputExitsWithItsCode() throws Exception
  {
    // inputs[k] pairs with codes[k], e.g. no arguments expects 40 and the unknown command "apply"
    // expects 45.
    String[][] inputs = {{}, {"commit", "-verbose", "-pi"}, {"commit", "-pi", "0"}, {"commit", "-pi", "x"},
        {"commit", "-rb", "x"}, {"commit", "-pi", ""}, {"apply", "-pi", "5"}};
    int[] codes = {40, 41, 42, 42, 43, 44, 45};
    for (int k = 0; k < inputs.length; k++)
      {
        run(inputs[k]);
        assertEquals(Arrays.toString(inputs[k]) + output, codes[k], exit);
      }
    // None of the rejected inputs may leave a file behind.
    assertFalse(written().exists());
  }

  @Test
  public void missingLibraryExits46() throws Exception
  {
    // An empty folder as ORACLE_HOME has no library in it, which should give exit 46.
    runWith(dir.newFolder("empty").getAbsolutePath(), "commit", "-pi", "5");
    assertEquals(output, 46, exit);
  }

  @Test
  public void unwritableFileExits2() throws Exception
  {
    // A directory at the file's path makes the write fail, giving exit 2 with the file name in the
    // message.
    written().mkdir();
    run("commit", "-pi", "5");
    assertEquals(output, 2, exit);
    assertTrue(output, output.contains("patchgen.s: "));
  }
}
