/*
 * Runs Cleaner.main on the jar holding dom4j's Document class and reads the printed name to find
 * its zip under output/. It then checks that dom4j-2.xml inside that zip has no relationship facts
 * and no private or protected declarations. A second test runs `ant extract` on the same jar and
 * checks the unpruned model still has those facts.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.dom4j.Document;
import org.junit.Test;

public class CleanerTest {
	/**
	 * The path dom4j's Document class was loaded from, used as the input of both tests.
	 */
	private static final String JAR = Document.class.getProtectionDomain().getCodeSource().getLocation().getPath();

	@Test
	public void cleansJar() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Cleaner's standard output is taken to be just the output file name, so it is captured
		// here.
		System.setOut(new PrintStream(printed));
		Cleaner.main(new String[] {JAR});
		System.setOut(out);
		// trim drops the line break printed after the name.
		ZipFile zip = new ZipFile("output/" + printed.toString().trim());
		String xml = new String(zip.getInputStream(zip.getEntry("dom4j-2.xml")).readAllBytes());
		zip.close();
		assertFalse(xml.contains("<calls") || xml.contains("<references") || xml.contains("<annotations"));
		// Matches any class, field or method start tag whose vis attribute is private or
		// protected.
		assertFalse(Pattern.compile("<(class|field|method) [^>]*vis=\"(private|protected)\"").matcher(xml).find());
		assertFalse(xml.contains("<class id=\"org/dom4j/io/SAXReader$SAXEntityResolver\">"));
		assertTrue(xml.contains("<method id=\"org/dom4j/Document.getRootElement()Lorg/dom4j/Element;\" vis=\"public\"/>"));
	}

	// The pruned model can't show that the extractor found the facts that Cleaner drops.
	@Test
	public void extractsFacts() throws Exception {
		new ProcessBuilder("ant", "extract", "-Din", JAR, "-Dout", "output/dom4j.xml").inheritIO().start().waitFor();
		String xml = new String(Files.readAllBytes(Paths.get("output/dom4j.xml")));
		assertTrue(xml.contains("<calls from=") && xml.contains("<references from="));
		assertTrue(xml.contains("<annotations from=\"org/dom4j/DocumentException.getNestedException()Ljava/lang/Throwable;\" to=\"java/lang/Deprecated\"/>"));
	}
}
