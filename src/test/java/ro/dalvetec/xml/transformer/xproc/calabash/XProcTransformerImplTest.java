/*
 * Exercises XProcTransformerImpl with pipelines and documents read from the test classpath:
 * validate before and after initialize, positioned and coded errors, transform with inputs,
 * outputs, options and parameters, failures raised as ErrorListException, and resolver classes
 * working with a catalog. Every call to validate or transform is preceded by initialize on the
 * same instance, except the two cases that check what happens without it. Within a test the one
 * transformer is initialized or run again, so a later check reads the state left by the last call.
 */
package ro.dalvetec.xml.transformer.xproc.calabash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.dalvetec.document.DocumentPositionedInfo;
import ro.dalvetec.exml.editor.results.iterator.ResultItem;
import ro.dalvetec.exml.editor.xmleditor.ErrorListException;
import ro.dalvetec.xml.transformer.xproc.api.XProcInputPort;
import ro.dalvetec.xml.transformer.xproc.api.XProcOption;
import ro.dalvetec.xml.transformer.xproc.api.XProcOutputPort;
import ro.dalvetec.xml.transformer.xproc.api.XProcParameter;
import ro.dalvetec.xml.transformer.xproc.api.XProcParametersPort;

public class XProcTransformerImplTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit 4 builds a new test instance for each test method, so every test starts with an
	 * uninitialized transformer.
	 */
	private XProcTransformerImpl transformer = new XProcTransformerImpl();

	private static String resource(String name) {
		// Names are looked up from the classpath root; a missing resource gives null from
		// getResource and then a NullPointerException here.
		return XProcTransformerImplTest.class.getResource("/" + name).toString();
	}

	private Map<String, List<ResultItem>> run(String pipeline, XProcOutputPort[] outputs, XProcParametersPort parameters)
			throws Exception {
		transformer.initialize(resource(pipeline), null, null);
		// Every pipeline run through this helper gets the same source port, three entries with a
		// single space between the two URLs, and the option title set to T in no namespace.
		return transformer.transform(
				new XProcInputPort[] {new XProcInputPort("source", new String[] {resource("a.xml"), " ", resource("b.xml")})},
				outputs, new XProcOption[] {new XProcOption("", "title", "T")}, new XProcParametersPort[] {parameters});
	}

	/**
	 * Puts the one parameter who on the named port; the tests use "*" and "parameters" as port
	 * names.
	 */
	private static XProcParametersPort who(String port, String value) {
		return new XProcParametersPort(port, new XProcParameter[] {new XProcParameter("", "who", value)});
	}

	@Test
	public void validateGivesNullBeforeInitializeAndNothingForACorrectPipeline() {
		// Before initialize, validate gives null, not an empty list.
		assertNull(transformer.validate());
		transformer.initialize(resource("run.xpl"), null, null);
		assertTrue(transformer.validate().isEmpty());
	}

	@Test
	public void validateGivesPositionedCodedErrorsForBrokenAndMissingPipelines() throws Exception {
		transformer.initialize(resource("broken.xpl"), null, null);
		List<DocumentPositionedInfo> messages = transformer.validate();
		DocumentPositionedInfo error = messages.get(0);
		assertEquals(2, error.getSeverity());
		assertEquals(resource("broken.xpl"), error.getSystemID());
		assertEquals(3, error.getLine());
		assertEquals(16, error.getColumn());
		assertTrue(error.getMessage(), error.getMessage().startsWith("err:XS0032 : Input source unbound"));
		assertTrue(error.getMessage(), error.getMessage().contains("It is a static error if no connection is provided"));
		assertEquals(new URL("http://www.w3.org/TR/xproc/#err.S0032"), error.getAdditionalInfo());

		// The file is never created in the temporary folder, so loading fails with XD0011 and the
		// error names the missing URI itself.
		String missing = new File(folder.getRoot(), "missing.xpl").toURI().toString();
		transformer.initialize(missing, null, null);
		error = transformer.validate().get(0);
		assertEquals(missing, error.getSystemID());
		assertTrue(error.getMessage(), error.getMessage().startsWith("err:XD0011"));
	}

	@Test
	public void transformReturnsAndWritesOutputsOfInputsOptionsAndParameters() throws Exception {
		// This port is both written to the file and shown, so the same serialization is checked in
		// the returned map and on disk.
		File written = new File(folder.getRoot(), "out.xml");
		Map<String, List<ResultItem>> result = run("run.xpl",
				new XProcOutputPort[] {new XProcOutputPort("result", written.toURI().toString(), true)}, who("*", "all"));
		String expected = "<out who=\"all\" title=\"T\" count=\"2\"/>";
		assertEquals(expected, result.get("result").get(0).getContent());
		// trim drops any whitespace around the written document before comparing.
		assertEquals(expected, new String(Files.readAllBytes(written.toPath())).trim());
		// The copy port is not listed in outputs but is still returned, and the é must come
		// through unchanged.
		assertEquals("<a/><b>\u00e9</b>", result.get("copy").get(0).getContent());

		// Same transformer, now with null outputs and the parameter on the port named parameters;
		// the result port is still returned.
		result = run("run.xpl", null, who("parameters", "named"));
		assertEquals("<out who=\"named\" title=\"T\" count=\"2\"/>", result.get("result").get(0).getContent());
		// After this successful run the only message is an info with the text styling.
		List<DocumentPositionedInfo> messages = transformer.getLastTransformationMessages();
		assertEquals(1, messages.size());
		assertEquals(0, messages.get(0).getSeverity());
		assertEquals("styling", messages.get(0).getMessage());
	}

	@Test
	public void failingOrUnloadablePipelineEndsInErrorListException() throws Exception {
		// A failing step gives its code and message joined by " : "; a statically broken pipeline
		// fails at transform with its XS0032 error first.
		assertEquals("stop : stopped", failure("fail.xpl").getMessage());
		assertTrue(failure("broken.xpl").getMessage().startsWith("err:XS0032"));
		try {
			// transform on a transformer that was never initialized must still end in
			// ErrorListException holding at least one severity-2 entry.
			new XProcTransformerImpl().transform(null, null, null, null);
			fail();
		} catch (ErrorListException e) {
			assertTrue(e.getMessage(), ErrorListException.hasErrors(e.getErrors()));
		}
	}

	/**
	 * The thrown list must equal getLastTransformationMessages, and its first entry must name the
	 * pipeline by the end of its system id; the parameters port is "*" with a null array.
	 */
	private DocumentPositionedInfo failure(String pipeline) throws Exception {
		try {
			run(pipeline, null, new XProcParametersPort("*", null));
		} catch (ErrorListException e) {
			assertEquals(e.getErrors(), transformer.getLastTransformationMessages());
			assertTrue(e.getErrors().get(0).getSystemID().endsWith(pipeline));
			return e.getErrors().get(0);
		}
		// Reached only when run returned without an exception.
		throw new AssertionError(pipeline + " did not fail");
	}

	@Test
	public void resolverClassesFromInitializeReadDocumentsThroughTheCatalog() throws Exception {
		// The property is set for the whole JVM and is not reset by this test.
		System.setProperty("xml.catalog.files", resource("catalog.xml"));
		String resolver = "org.apache.xml.resolver.tools.CatalogResolver";
		// The same catalog resolver class name is given for both the URI resolver and the entity
		// resolver.
		transformer.initialize(resource("catalog.xpl"), resolver, resolver);
		// With every argument null, the result port must hold the document read through the
		// catalog, serialized as <a/>.
		assertEquals("<a/>", transformer.transform(null, null, null, null).get("result").get(0).getContent());
	}
}
