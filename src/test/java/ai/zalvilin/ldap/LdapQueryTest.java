/*
 * Runs the LdapQuery command-line program in-process against an UnboundID in-memory directory
 * loaded once for the whole class from an LDIF file. Each test sets system properties as -D flags
 * would, calls main with stdout and stderr captured, and asserts on the printed text. Every
 * property set through set is recorded and cleared after each test, so settings do not carry over
 * from one test to the next.
 */
package ai.zalvilin.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.naming.AuthenticationException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

/** Runs LdapQuery.main as a user would, against stubs/directory.ldif in UnboundID's in-memory server. */
class LdapQueryTest {

  private static final String JDOE = "uid=jdoe,ou=People,dc=example,dc=com";
  private static final String USER = "zalvilin.ldap.user.filter=(uid=jdoe)";
  private static final String GROUPS = "zalvilin.ldap.group.filter=(&(objectClass=groupOfNames)(member=%d))";

  private static InMemoryDirectoryServer server;

  /**
   * Holds every property name set during a test so clearProperties can remove them; a repeated
   * name is harmless because clearing an absent property does nothing.
   */
  private final List<String> keys = new ArrayList<>();
  /**
   * Stderr text of the latest main call, kept for assertions after the call returns or throws.
   */
  private String err;

  @BeforeAll
  static void startDirectory() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // A null schema turns off schema checking, so LDIF entries can carry attributes such as
    // objectGUID that the default schema does not define.
    config.setSchema(null);
    server = new InMemoryDirectoryServer(config);
    // The true flag clears any existing entries before the import.
    server.importFromLDIF(true, "stubs/directory.ldif");
    // No fixed port is configured, so run reads the actual port back with getListenPort.
    server.startListening();
  }

  @AfterAll
  static void stopDirectory() {
    // The true flag also closes client connections that are still open.
    server.shutDown(true);
  }

  @AfterEach
  void clearProperties() {
    keys.forEach(System::clearProperty);
  }

  /** Sets "key=value" settings as system properties, as -D on the command line does. */
  private void set(String... settings) {
    for (String setting : settings) {
      // Only the first '=' splits key from value, so "zalvilin.ldap.user.filter=(uid=jdoe)" gives
      // the value "(uid=jdoe)"; a setting with no '=' makes substring throw.
      String key = setting.substring(0, setting.indexOf('='));
      System.setProperty(key, setting.substring(key.length() + 1));
      keys.add(key);
    }
  }

  /** Runs the program against the in-memory directory with the given settings; returns its output. */
  private String run(String... settings) throws Exception {
    set("java.naming.provider.url=ldap://localhost:" + server.getListenPort(),
        "zalvilin.ldap.base.dn=dc=example,dc=com");
    set(settings);
    // Test settings are applied after the defaults, so a test that sets the same key overrides
    // them.
    return main();
  }

  private String main() throws Exception {
    PrintStream out = System.out;
    PrintStream errors = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    ByteArrayOutputStream printedErrors = new ByteArrayOutputStream();
    // Autoflush pushes each println into the buffer as it happens.
    System.setOut(new PrintStream(printed, true));
    System.setErr(new PrintStream(printedErrors, true));
    try {
      LdapQuery.main(new String[0]);
    } finally {
      System.setOut(out);
      System.setErr(errors);
      // Assigned in finally so stderr can still be checked when main throws.
      err = printedErrors.toString();
    }
    return printed.toString();
  }

  @Test
  void findsUserWithDashedObjectGUID() throws Exception {
    String out = run(USER, "zalvilin.ldap.user.dn=ou=People");
    assertTrue(out.contains("User Distinguished Name: " + JDOE + "\nUUID: 03020100-0504-0706-0809-0a0b0c0d0e0f\n"), out);
    // A user without objectGUID gets an empty UUID.
    assertTrue(run("zalvilin.ldap.user.filter=(uid=asmith)").contains("UUID: \n"));
  }

  @Test
  void printsOtherUuidAttributeAsText() throws Exception {
    // Read from the server so the expectation matches whatever value the stored entry holds.
    String entryUUID = server.getEntry(JDOE).getAttributeValue("entryUUID");
    assertTrue(run(USER, "zalvilin.ldap.binary.attribute=entryUUID").contains("UUID: " + entryUUID + "\n"));
  }

  @Test
  void printsStaticGroupsOfTheUser() throws Exception {
    String out = run(USER, GROUPS, "zalvilin.ldap.group.dn=ou=Groups");
    assertTrue(out.contains("Printing the groups user " + JDOE + " belongs to\n> Devs\n"), out);
    assertFalse(out.contains("> Ops"), out);
    // A DN with an escaped comma and a '/' is kept whole and found as a member.
    out = run("zalvilin.ldap.user.filter=(uid=jroe)", GROUPS);
    assertTrue(out.contains("groups user cn=Roe\\, Jane (IT/Sales),ou=People,dc=example,dc=com belongs to\n> Ops\n"), out);
    // Groups without the target attribute add nothing.
    out = run(USER, GROUPS, "zalvilin.ldap.group.search.target=description");
    // The empty line right after the heading shows that no group names were printed.
    assertTrue(out.contains("groups user " + JDOE + " belongs to\n\n"), out);
  }

  @Test
  void printsDynamicGroupsByTheGroupsOwnRdn() throws Exception {
    String out = run(USER, GROUPS);
    assertTrue(out.contains("Printing the dynamic groups user " + JDOE + " belongs to\n> Devs\n> Night Shift\n"), out);
  }

  @Test
  void printsBindSettingsWithCredentialsMasked() throws Exception {
    String out = run(USER, "zalvilin.ldap.sys_properties=True",
        "java.naming.security.principal=" + JDOE, "java.naming.security.credentials=secret");
    assertTrue(out.contains("java.naming.security.principal:" + JDOE + "\n"), out);
    assertTrue(out.contains("java.naming.security.credentials:****\n"), out);
    assertFalse(out.contains(":secret"), out);
  }

  @Test
  void repeatsTheQueryWithAndWithoutReusingTheContext() throws Exception {
    for (String reuse : new String[] {"true", "false"}) {
      String out = run(USER, "zalvilin.ldap.search.iterations=2", "zalvilin.ldap.search.sleep_ms=0",
          "zalvilin.ldap.reuse.context=" + reuse);
      assertTrue(out.contains("Running iteration 2\n"), out);
      // The -1 limit keeps trailing empty pieces, so pieces minus one counts every occurrence:
      // "aXbX" split on X gives three pieces, which means two matches.
      assertEquals(2, out.split("User Distinguished Name: " + JDOE, -1).length - 1, out);
    }
  }

  @Test
  void reportsMissingSettingsAndDirectoryErrors() throws Exception {
    set(USER);
    // Calls main directly, because run would supply the URL and base DN; each later step adds one
    // more setting to reach the next check.
    assertEquals("You have to set java.naming.provider.url",
        assertThrows(IllegalArgumentException.class, this::main).getMessage());
    set("java.naming.provider.url=ldap://localhost:" + server.getListenPort());
    assertEquals("You have to set zalvilin.ldap.base.dn",
        assertThrows(IllegalArgumentException.class, this::main).getMessage());
    // run supplies the URL and base DN again, so only the user filter is missing.
    System.clearProperty("zalvilin.ldap.user.filter");
    assertEquals("You have to set zalvilin.ldap.user.filter property",
        assertThrows(IllegalArgumentException.class, this::run).getMessage());

    assertTrue(run("zalvilin.ldap.user.filter=(uid=nobody)").contains("User Distinguished Name: \nUUID: \n"));
    // No group filter is set in this run, so the program reports on stderr that it skipped the
    // group search.
    assertTrue(err.contains("Skipping search for groups because zalvilin.ldap.group.filter property is not set"));

    set("java.naming.security.principal=" + JDOE, "java.naming.security.credentials=wrong");
    // The URL and base DN are still set from the previous run, so only the wrong credentials make
    // the bind fail.
    assertThrows(AuthenticationException.class, this::main);
  }
}
