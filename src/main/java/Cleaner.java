/*
 * Runs an external Ant "extract" target on the input path to produce an XML description of
 * declarations and relationships. It then parses that XML with external entities turned off,
 * prunes it, writes the pruned XML and zips it. Finally it deletes the unpruned XML and prints the
 * zip's name. main drives these steps in order, passing one dom4j Document through parseXml and
 * deleteNodes. Every file lives under "output/" and shares a prefix of the current time in
 * milliseconds plus the input's base name.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class Cleaner {
	private static Document parseXml(File xmlInput) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			// With external entities disabled, the parser does not load outside content that the
			// document references; a reader rejecting either feature has its SAXException rethrown
			// as a DocumentException.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader.read(xmlInput);
	}
	
	// Drops call/reference/annotation relationships and all private or protected classes and members.
	private static Document deleteNodes(Document document) {
		Element root = document.getRootElement();
		for (Iterator<?> it = root.elementIterator(); it.hasNext();) {
			Element element = (Element) it.next();
			if (element.getName().equals("relationships")) {
				for (Iterator<?> ir = element.elementIterator(); ir.hasNext();) {
					Element rlnElement = (Element) ir.next();
					if (rlnElement.getName().equals("calls") || rlnElement.getName().equals("references") || rlnElement.getName().equals("annotations"))
						rlnElement.detach();
				}
			}
			if (element.getName().equals("declarations")) {
				// Collects the ids of removed classes from classList so that classDetails entries
				// for them can be dropped; this depends on classList coming before classDetails
				// among the declarations children.
				Collection<String> deletedIds = new TreeSet<String>();
				for (Iterator<?> declIr = element.elementIterator(); declIr.hasNext();) {
					Element clRoot = (Element) declIr.next();
					if (clRoot.getName().equals("classList"))
						for (Iterator<?> ir = clRoot.elementIterator(); ir.hasNext();) {
							Element clElement = (Element) ir.next();
							// Each classList entry whose vis is private or protected is detached,
							// and its id is recorded first.
							if (clElement.attributeValue("vis").equals("private") || clElement.attributeValue("vis").equals("protected")) {
								deletedIds.add(clElement.attributeValue("id"));	
								clElement.detach();
							}
						}
					if (clRoot.getName().equals("classDetails")) 
						for (Iterator<?> ir = clRoot.elementIterator(); ir.hasNext();) {
							Element clElement = (Element) ir.next();
							if (deletedIds.contains(clElement.attributeValue("id")))
								clElement.detach();
							else
								for (Iterator<?> mfeIter = clElement.elementIterator(); mfeIter.hasNext();) {
									// For classes that survive, each child element with private or
									// protected vis is detached on its own.
									Element cfElement = (Element) mfeIter.next();
									if (cfElement.attributeValue("vis").equals("private") || cfElement.attributeValue("vis").equals("protected"))
										cfElement.detach();
								}	
						}	
				}
			}
		}
		return document;
	}

	public static void main(String[] args) throws DocumentException, IOException, InterruptedException {
		// The base name is the last path segment up to its first dot, e.g. "lib/foo.jar" splits to
		// ["lib","foo.jar"], and "foo.jar" then gives "foo".
		String[] name = args[0].split("/");
		name[0] = name[name.length-1];
		name[0] = name[0].split("\\.")[0];

		long tstamp = new Date().getTime();
		Process process = Runtime.getRuntime().exec(new String[] {"ant", "extract", "-Din", args[0], "-Dout", "output/" + tstamp + "_" +  name[0] + ".xml"});
		BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
		while (stdInput.readLine() != null);	
		process.waitFor();
		
		File  xmlInput = new File("output/" + tstamp + "_" +  name[0] + ".xml");
		XMLWriter writer = new XMLWriter(new FileWriter("output/" + tstamp + "_" +  name[0] + "_pruned.xml")); 
		Document document = parseXml(xmlInput);
		document = deleteNodes(document);
		writer.write(document);
		writer.close();
		
		FileInputStream in = new FileInputStream("output/" + tstamp + "_" +  name[0] + "_pruned.xml");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream("output/" + tstamp + "_" +  name[0] + ".zip"));
		// The zip holds one entry named after the base name, e.g. "foo.xml", containing the pruned
		// XML.
		out.putNextEntry(new ZipEntry(name[0] + ".xml"));
		byte[] buffer = new byte[1024];
		int count;
		while((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
		out.close();
		in.close();
		
		// Only the raw extract is removed; the printed name is relative to output/.
		Runtime.getRuntime().exec(new String[] {"rm", "output/" + tstamp + "_" +  name[0] + ".xml"});
		System.out.println(tstamp + "_" +  name[0] + ".zip");
	}
}
