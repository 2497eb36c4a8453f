/*
 * Checks that XProcUtils.processErrorCode turns codes in the XProc error namespace into links to
 * the spec's error anchors. The X is dropped, so XS0044 gives #err.S0044, while XS0100 and an XE
 * code give null.
 */
package ro.dalvetec.xml.transformer.xproc.calabash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;

import net.sf.saxon.s9api.QName;

import org.junit.Test;

public class XProcUtilsTest {

	private static QName err(String code) {
		return new QName("err", "http://www.w3.org/ns/xproc-error", code);
	}

	@Test
	public void processErrorCodeLinksStaticDynamicAndStepCodesOnly() throws Exception {
		assertEquals(new URL("http://www.w3.org/TR/xproc/#err.S0044"), XProcUtils.processErrorCode(err("XS0044")));
		assertEquals(new URL("http://www.w3.org/TR/xproc/#err.C0010"), XProcUtils.processErrorCode(err("XC0010")));
		assertNull(XProcUtils.processErrorCode(err("XS0100")));
		assertNull(XProcUtils.processErrorCode(err("XE0001")));
	}
}
