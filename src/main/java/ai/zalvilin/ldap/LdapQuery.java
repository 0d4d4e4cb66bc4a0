/*
 * Reads its settings from a copy of the JVM system properties, opens an LDAP context through JNDI,
 * finds one user by a filter and prints that user's DN and a UUID attribute. When a group filter
 * is set, it then lists groups in two ways: by searching group entries with the user DN put into
 * the filter, and by reading a memberOf-style attribute from the entries the user filter matches.
 * main fills in defaults and appends the base DN to the provider URL before any search, so USER_DN
 * and GROUP_DN are relative to that base. query writes further defaults into the shared properties
 * before calling getDN, getUserGroups and getDynamicUserGroups, which read them. The whole lookup
 * repeats for a configured number of iterations, on one shared context or on a fresh one each
 * time.
 */
package ai.zalvilin.ldap;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Holds no instance state, so the single instance made in main can run every iteration.
 */
public class LdapQuery {

  //---------------------------------------------------------
  // Directory constants
  //---------------------------------------------------------
  private static final String [] DN_ONLY = {"dn", "objectGUID"};

  /**
   * JNDI environment key listing attributes to be returned as byte[] rather than String; main sets
   * it to the configured UUID attribute.
   */
  private static final String LDAP_ATTR_BINARY = "java.naming.ldap.attributes.binary";


  /**
   * Default UUID attribute, and the only key that getUUIDAttribute renders in dashed hex form.
   */
  private static final String BINARY_ATTRIBUTE_OBJECT = "objectGUID";
  private static final String BINARY_ATTRIBUTE_ENTRY = "entryUUID";



  /**
   * Required: query throws IllegalArgumentException when it is absent.
   */
  private static final String USER_FILTER = "zalvilin.ldap.user.filter";
  /**
   * Optional: without it both group searches are skipped. Each "%d" in it is replaced by the user
   * DN.
   */
  private static final String GROUP_FILTER = "zalvilin.ldap.group.filter";
  /**
   * Attribute returned from group entries, and the RDN type picked out of dynamic group DNs; query
   * defaults it to "cn".
   */
  private static final String GROUP_SEARCH_TARGET = "zalvilin.ldap.group.search.target";
  /**
   * Multi-valued attribute holding group DNs; query defaults it to "memberOf".
   */
  private static final String DYN_GROUP_SEARCH_TARGET = "zalvilin.ldap.dynamic_group.search.target";

  /**
   * Search base for the user, relative to the base DN in the provider URL; query defaults it to
   * "".
   */
  private static final String USER_DN = "zalvilin.ldap.user.dn";
  private static final String GROUP_DN = "zalvilin.ldap.group.dn";

  /**
   * Name of the attribute read as the user UUID; main defaults it to objectGUID.
   */
  private static final String BINARY_ATTRIBUTE = "zalvilin.ldap.binary.attribute";

  private static final String BASE_DN = "zalvilin.ldap.base.dn";

  /**
   * Only the value "true", ignoring case, prints the context environment.
   */
  private static final String PRINT_SYS_PROPERTIES = "zalvilin.ldap.sys_properties";

  /**
   * Parsed with Integer.parseInt: zero or a negative value runs no iteration, and a non-number
   * throws.
   */
  private static final String SEARCH_ITERATIONS = "zalvilin.ldap.search.iterations";
  private static final String DEFAULT_SEARCH_ITERATIONS = "1";

  /**
   * Milliseconds slept after each iteration, but only when more than one iteration runs.
   */
  private static final String ITERATION_SLEEP = "zalvilin.ldap.search.sleep_ms";
  private static final String DEFAULT_ITERATION_SLEEP = "1000";

  /**
   * Parsed with Boolean.parseBoolean, so any value other than "true" (ignoring case) means a new
   * context per iteration.
   */
  private static final String REUSE_LDAP_CTX = "zalvilin.ldap.reuse.context";
  private static final String DEFAULT_REUSE_LDAP_CTX = "false";


  /**
   * Clones the context environment so the printing loop in main reads its own table.
   */
  private static Hashtable<String, String> getLdapBindProps(DirContext dirContext) throws NamingException {
    return  (Hashtable<String, String>) dirContext.getEnvironment().clone();
  }

  /**
   * Pads to two hex digits: 10 gives "0a", while 171 gives "ab" unchanged. Callers pass values 0
   * to 255 by masking with 0xFF.
   */
  private static String prefixZeros(int value) {
    if (value <= 0xF) {
      // Numbers less than 16 do not have leading zeros so we need to prefix them.
      return "0" + Integer.toHexString(value);
    }
    return Integer.toHexString(value);
  }

  /**
   * Needs at least 16 bytes, or indexing throws ArrayIndexOutOfBoundsException; bytes past 16 are
   * ignored. The 0xFF mask turns a byte of -1 into 255, written "ff".
   */
  private String convertToDashedString(byte[] objectGUID) {

    /*
      Each byte becomes two hexadecimal characters. The bytes of the first three
      groups are written in reverse order, the last two groups keep the byte order:

      {  a,  b,  c,  d,  e,  f,  g,  h,  i,  j, k, l, m, n, o, p }

      becomes

      dcba-fe-hg-ij-klmnop
     */
    return  prefixZeros(objectGUID[3] & 0xFF) +
            prefixZeros(objectGUID[2] & 0xFF) +
            prefixZeros(objectGUID[1] & 0xFF) +
            prefixZeros(objectGUID[0] & 0xFF) +
            "-" +
            prefixZeros(objectGUID[5] & 0xFF) +
            prefixZeros(objectGUID[4] & 0xFF) +
            "-" +
            prefixZeros(objectGUID[7] & 0xFF) +
            prefixZeros(objectGUID[6] & 0xFF) +
            "-" +
            prefixZeros(objectGUID[8] & 0xFF) +
            prefixZeros(objectGUID[9] & 0xFF) +
            "-" +
            prefixZeros(objectGUID[10] & 0xFF) +
            prefixZeros(objectGUID[11] & 0xFF) +
            prefixZeros(objectGUID[12] & 0xFF) +
            prefixZeros(objectGUID[13] & 0xFF) +
            prefixZeros(objectGUID[14] & 0xFF) +
            prefixZeros(objectGUID[15] & 0xFF);
  }

  /**
   * Removes the attribute from attrs, so the caller's Attributes no longer holds it. Only the
   * first value is read, and the cast to byte[] throws ClassCastException if JNDI returned it as a
   * String, which is why main lists the attribute as binary.
   */
  public String getUUIDAttribute(Attributes attrs, String key) throws NamingException {

    Attribute attr = attrs.remove(key);

    // A missing attribute yields an empty array, which decodes to "".
    byte[] guid = (attr != null) ? (byte[]) attr.get() : "".getBytes();

    // Only a present objectGUID gets the dashed form. Any other key is decoded from its bytes with
    // the platform charset.
    if (attr != null && key.equals(BINARY_ATTRIBUTE_OBJECT)) {
      // Convert objectGUID bytes to String UUID value
      return convertToDashedString(guid);
    }

    // Try to convert to String the entryUUID attribute
    return new String(guid);
  }

  /**
   * Returns {DN, UUID}; both stay "" when no entry matches, and query passes that empty DN on to
   * the group search.
   */
  public String[] getDN(DirContext ctx, String filter, Properties props) throws NamingException {

    String binaryAttribute = props.getProperty(BINARY_ATTRIBUTE);

    String userDN = props.getProperty(USER_DN);

    String distinguishedName = "";

    String uuid = "";
    SearchControls ctls = new SearchControls();
    // The configured UUID attribute is asked for as well: an operational one such as entryUUID is
    // returned only when it is named.
    String[] returning = Arrays.copyOf(DN_ONLY, DN_ONLY.length + 1);
    returning[DN_ONLY.length] = binaryAttribute;
    ctls.setReturningAttributes(returning);
    ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    // At most one entry is asked for; with several matches only the first one found is used.
    ctls.setCountLimit(1);
    // userDN is relative to the context's base, so "" starts the subtree search at the base DN
    // itself.
    NamingEnumeration<SearchResult> answer = ctx.search(userDN, filter, ctls);

    if (answer.hasMore()) {
      // Get the entries
      SearchResult res = answer.next();
      System.out.println("Printing user response: " + res.toString());


      // Splits the full name by composite-name syntax only to print its parts; a '/' inside a
      // value produces an extra printed line.
      CompositeName compDN = new CompositeName(res.getNameInNamespace());
      Enumeration components = compDN.getAll();
      while (components.hasMoreElements()) {
        System.out.println(components.nextElement());
      }

      // The full name is the DN, whole even when a value holds a '/'.
      distinguishedName = res.getNameInNamespace();


      Attributes attrs = res.getAttributes();

      uuid = getUUIDAttribute(attrs, binaryAttribute);

    }
    answer.close();
    return new String[]{distinguishedName, uuid};
  }

  /**
   * Returns every value of the target attribute from every matching group, in search order,
   * without removing duplicates.
   */
  private List<String> getUserGroups(DirContext ctx, Properties properties, String userDN) throws NamingException {

    String groupFilter = properties.getProperty(GROUP_FILTER);
    groupFilter = groupFilter.replaceAll(Matcher.quoteReplacement("\\"), Matcher.quoteReplacement("\\\\"));
    // Every "%d" in the filter is replaced, literally, with the user DN found by getDN. Its
    // backslashes are written as the filter escape \5c, so an escaped DN such as "cn=Roe\, Jane"
    // reaches the directory unchanged. That DN is an empty string when no user matched.
    groupFilter = groupFilter.replaceAll("%d", Matcher.quoteReplacement(userDN.replace("\\", "\\5c")));

    System.out.println("Group filter: " + groupFilter);

    String groupSearchTarget = properties.getProperty(GROUP_SEARCH_TARGET);
    String groupDN = properties.getProperty(GROUP_DN);

    // Only the target attribute is fetched from each group entry.
    String[] targets = {groupSearchTarget};

    SearchControls ctls = new SearchControls();
    ctls.setReturningAttributes(targets);
    ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

    List<String> userGroups = new ArrayList<>();
    NamingEnumeration e = null;
    try {
      // Searches the whole subtree under GROUP_DN, which query defaults to "" (the base DN).
      e = ctx.search(groupDN, groupFilter, ctls);

      while (e.hasMoreElements()) {
        SearchResult result = (SearchResult) e.next();
        
        Attribute grpAttr = result.getAttributes().get(groupSearchTarget);

        // A group without the target attribute adds nothing.
        for (int i = 0; grpAttr != null && i < grpAttr.size(); i++) {
          userGroups.add((String) grpAttr.get(i));
        }
      }
    } finally {
      // A failure to close is swallowed so it cannot mask an exception thrown by the search.
      if (e != null) {
        try {
            e.close();
        } catch (Exception e1) {
        }
      }
    }

    return userGroups;
  }

  /*
   * Searches the entries matching the filter for the dynamic group attribute (e.g. memberOf)
   * and collects, from each group DN found there, the value of the RDN whose type is the
   * group search target.
   */
  private List<String> getDynamicUserGroups(DirContext ctx, String filter, Properties properties) throws NamingException {

    String dynamicGroupTarget = properties.getProperty(DYN_GROUP_SEARCH_TARGET);

    String groupTarget = properties.getProperty(GROUP_SEARCH_TARGET);

    String groupDN = properties.getProperty(GROUP_DN);

    List<String> userGroups = new ArrayList<>();

    String[] targets = {dynamicGroupTarget};
    NamingEnumeration e = null;
    try {
      SearchControls ctls = new SearchControls();
      ctls.setReturningAttributes(targets);
      ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      // Asks for names and attributes only, without building Java objects for the entries.
      ctls.setReturningObjFlag(false);

      // Uses the user filter under the group base, so it finds the user only if the user entry
      // lies below GROUP_DN.
      e = ctx.search(groupDN, filter, ctls);

      // Examine the paths returned
      while (e.hasMoreElements()) {
        SearchResult result = (SearchResult) e.next();

        Attribute isMemberOf = result.getAttributes().get(dynamicGroupTarget);

        if (isMemberOf != null) {

          // Get all the values of memberOf attribute
          Enumeration values = isMemberOf.getAll();
          while (values.hasMoreElements()) {

            String grpDN = (String)values.nextElement();
            // A value that does not parse as a DN throws InvalidNameException, which ends the
            // whole search.
            LdapName dn = new LdapName(grpDN);

            // Takes only the leftmost RDN whose type matches the group target, ignoring case. With
            // target "cn", "CN=admins,CN=Users" yields "admins". getRdn(0) is the rightmost RDN.
            for (int i = dn.size() - 1; i >= 0; i--) {
              Rdn rdn = dn.getRdn(i);
              if (rdn.getType().equalsIgnoreCase(groupTarget)) {
                userGroups.add((String)rdn.getValue());
                break;
              }
            }
          }
        }
      }
    } finally {
      if (e != null) {
        try{
          e.close();
        } catch(Exception e1){

        }
      }
    }
    return userGroups;
  }

  /**
   * Copies each key and value reference into a new Properties so main can add defaults without
   * changing System properties. Only entries in entrySet are copied, so defaults kept behind the
   * system properties are not.
   */
  private static Properties propertiesDeepCopy(Properties props) {
    Properties clonedProps = new Properties();

    for (Map.Entry e : props.entrySet()) {
      clonedProps.put(e.getKey(), e.getValue());

    }
    return clonedProps;
  }


  private void printAllSystemProperties(Properties properties) {
    for (Map.Entry e : properties.entrySet()) {
       System.out.println(e.getKey() + "=" + e.getValue());
    }
  }

  /**
   * Writes defaults into props, which main passes to every iteration, so later iterations find
   * them already set.
   */
  private void query(DirContext ctx, Properties props) throws Exception {

    String userFilter = props.getProperty(USER_FILTER);
    if (userFilter == null) {
      throw new IllegalArgumentException("You have to set " + USER_FILTER + " property");
    }
    // Ensures getDN has a search base; an empty one means the base DN in the provider URL.
    if (!props.containsKey(USER_DN)) {
      props.setProperty(USER_DN, "");
    }
    System.out.println("User filter: " + userFilter);

    Instant t0 = Instant.now();

    System.out.println("\n\n\n");
    System.out.println("Getting Distinguished Name");
    // Times only the user lookup; each group search below is timed separately.
    String[] dnResult = getDN(ctx, userFilter, props);
    String distinguishedName = dnResult[0];
    String uuid = dnResult[1];

    Instant t1 = Instant.now();

    System.out.println("Query time: " +  Duration.between(t0, t1));
    System.out.println("User Distinguished Name: " + distinguishedName);
    System.out.println("UUID: " + uuid);

    String groupFilter = props.getProperty(GROUP_FILTER);
    if (groupFilter == null) {
      System.err.println("Skipping search for groups because " + GROUP_FILTER + " property is not set");
    } else {

      System.out.println("\n\n\n");
      if (!props.containsKey(GROUP_SEARCH_TARGET)) {
        props.put(GROUP_SEARCH_TARGET, "cn");
      }
      System.out.println("Group filter: " + groupFilter);

      if (!props.containsKey(GROUP_DN)) {
        props.setProperty(GROUP_DN, "");
      }
      System.out.println("Group DN: " + props.getProperty(GROUP_DN));

      System.out.println("Getting user groups");
      t0 = Instant.now();
      // The DN from getDN, possibly "", fills the "%d" placeholders of the group filter.
      List<String> userGroups = getUserGroups(ctx, props, distinguishedName);
      t1 = Instant.now();

      System.out.println("Query time: " +  Duration.between(t0, t1));

      System.out.println("Printing the groups user " + distinguishedName + " belongs to");
      userGroups.forEach(g -> System.out.println("> " + g));

      if (!props.containsKey(DYN_GROUP_SEARCH_TARGET)) {
        props.put(DYN_GROUP_SEARCH_TARGET, "memberOf");
      }

      System.out.println("\n\n\n");
      System.out.println("Getting dynamic user groups");
      t0 = Instant.now();
      // Passes the user filter, not the group filter: this search reads the group attribute off
      // the user's own entries.
      List<String> dynUserGroups = getDynamicUserGroups(ctx, userFilter, props);
      t1 = Instant.now();

      System.out.println("Query time: " +  Duration.between(t0, t1));

      System.out.println("Printing the dynamic groups user " + distinguishedName + " belongs to");
      dynUserGroups.forEach(g -> System.out.println("> " + g));

    }

  }
  
  
  /**
   * Opens a new context from the parent's environment, with the same URL and credentials,
   * independent of the parent.
   */
  private static InitialDirContext createDirContext(DirContext original) throws NamingException {
    return new InitialDirContext(original.getEnvironment());
  }
  
  public static void main( String[] args ) throws Exception {
    // Every system property becomes part of the JNDI environment passed to InitialDirContext.
    Properties props = LdapQuery.propertiesDeepCopy(System.getProperties());

    if (!props.containsKey("java.naming.factory.initial")) {
      // Defaults to the LDAP provider that ships with the JDK.
      props.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
    }
    if (!props.containsKey("java.naming.referral")) {
      // Referrals returned by the server are not followed unless configured otherwise.
      props.put("java.naming.referral", "ignore");
    }

    if (!props.containsKey(BINARY_ATTRIBUTE)) {
      props.put(BINARY_ATTRIBUTE,BINARY_ATTRIBUTE_OBJECT);
    }
    // JNDI returns the attribute as the byte[] that getUUIDAttribute reads only when named here.
    props.put(LDAP_ATTR_BINARY, props.getProperty(BINARY_ATTRIBUTE));

    if (!props.containsKey("java.naming.provider.url")) {
      throw new IllegalArgumentException("You have to set java.naming.provider.url");
    }

    if (!props.containsKey(BASE_DN)) {
      throw new IllegalArgumentException("You have to set " + BASE_DN);
    }
    String purl = props.getProperty("java.naming.provider.url");
    String baseDN = props.getProperty(BASE_DN);

    // Joins URL and base DN with a slash, so all later search bases are names relative to the base
    // DN.
    props.setProperty("java.naming.provider.url", String.format("%s/%s", purl, baseDN));

    DirContext ctx = new InitialDirContext(props);

    // The containsKey check comes first, so an absent flag never reaches equalsIgnoreCase on null.
    if (props.containsKey(PRINT_SYS_PROPERTIES) && props.getProperty(PRINT_SYS_PROPERTIES).equalsIgnoreCase("true")) {
      Hashtable<String, String> ldapProperties = LdapQuery.getLdapBindProps(ctx);
      for (Map.Entry e : ldapProperties.entrySet()) {
        // Never print the bind password
        Object value = "java.naming.security.credentials".equals(e.getKey()) ? "****" : e.getValue();
        System.out.println(e.getKey() + ":" + value);
      }
    }


    final boolean reuseLdapContext = Boolean.parseBoolean(props.getProperty(REUSE_LDAP_CTX, DEFAULT_REUSE_LDAP_CTX));

    System.out.println("Reuse DirContext: " + reuseLdapContext);
    final LdapQuery ldapQuery = new LdapQuery();
    final int numOfIterations = Integer.parseInt(props.getProperty(SEARCH_ITERATIONS, DEFAULT_SEARCH_ITERATIONS));
    final long iterationSleep = Long.parseLong(props.getProperty(ITERATION_SLEEP, DEFAULT_ITERATION_SLEEP));

    // Iterations are numbered from 1 only for the printed header.
    for (int i=1; i <= numOfIterations; i++) {
      System.out.println("Running iteration " + i);
      DirContext effectiveCtx;
      if (reuseLdapContext) {
        effectiveCtx = ctx;
      } else {
        effectiveCtx = createDirContext(ctx);
      }

      try {
        // An exception from query leaves main after the finally block, which still closes a
        // temporary context.
        ldapQuery.query(effectiveCtx, props);
      } finally {
        if (!reuseLdapContext) {
          try {
            effectiveCtx.close();
          } catch (NamingException ex) {
            System.err.println("Error closing temporary DirContext: " + ex);
          }
        }
      }

      System.out.println("\n>>>>>>>>>>>>>>>>> END OF ITERATION <<<<<<<<<<<<<<<<<<\n");

      // Also sleeps after the last iteration before the parent context is closed.
      if (numOfIterations > 1) {
        TimeUnit.MILLISECONDS.sleep(iterationSleep);
      }
    }

    try {
      // Closes the context made in main, which stays open through every iteration even when it is
      // not reused.
      ctx.close();
    } catch (NamingException ex) {
      System.err.println("Error closing parent Context: " + ex);
    }
  }

}
