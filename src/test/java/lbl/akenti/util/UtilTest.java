/*
 * Unit tests for the config-file loader, the command-line flag parser and the subject hash-name
 * function. The config test writes a temporary file, loads it, and reads results back through
 * System properties and ConfFileParser's resource lookups, so those properties stay set for the
 * rest of the JVM.
 */
package lbl.akenti.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

public class UtilTest {

    @Test
    public void configKeysBecomePropertiesAndRootResourcesAreNamed() throws Exception {
        File conf = File.createTempFile("conf", ".txt");
        conf.deleteOnExit();
        FileWriter w = new FileWriter(conf);
        // The blank line and the # line are skipped, and "/tmp/a b" shows that everything after
        // the resource name, space included, becomes its path.
        w.write("# a comment\nPolicyFileName  policy.xml\n\nRootResourceName UtilR1 /tmp/a b\n"
                + "RootResourceName UtilR2 /srv/r2\n");
        w.close();
        ConfFileParser.loadFromFile(conf.getPath());
        assertEquals("policy.xml", System.getProperty("PolicyFileName"));
        assertEquals("/tmp/a b", ConfFileParser.getResourcePath("UtilR1"));
        assertEquals("/srv/r2", ConfFileParser.getResourcePath("UtilR2"));
        assertTrue(java.util.Arrays.asList(ConfFileParser.getResources()).contains("UtilR2"));
    }

    @Test
    public void flagsTakeArgumentsAndRepeat() throws Exception {
        ArgumentParser p = new ArgumentParser(new String[] {"-R", "read", "-q", "-R", "write", "-f", "c"});
        // 'q' gets no argument because the next token is a flag, and 'R' collects both values in
        // order.
        p.parseArgumentTokens(new char[] {'f', 'R', 'q', 'h'});
        assertArrayEquals(new String[] {"read", "write"}, p.getOptionArgs('R'));
        assertTrue(p.getOption('q'));
        assertNull(p.getOptionArg('q'));
        assertEquals("c", p.getOptionArg('f'));
        assertFalse(p.getOption('h'));
        // An allowed but absent flag yields an empty array, not null.
        assertEquals(0, p.getOptionArgs('h').length);
    }

    @Test
    public void strayTokensAreRefused() {
        try {
            // "extra" follows a flag's argument with no flag of its own, so parsing must throw
            // IOException.
            new ArgumentParser(new String[] {"-f", "c", "extra"}).parseArgumentTokens(new char[] {'f'});
            fail("accepted extra");
        } catch (IOException expected) {
        }
    }

    @Test
    public void hashNameMatchesOpensslSubjectHashOld() {
        // openssl x509 -noout -subject_hash_old of a certificate for /C=US/O=Test Org/CN=User One
        // (string_mask = default) printed ca0373aa.
        X500Principal subject = new X500Principal("CN=User One,O=Test Org,C=US");
        assertEquals("ca0373aa", Util.createHashName(subject.getEncoded()));
    }
}
