// Stand-in for the outside fact extractor that `ant extract` runs, which can't be had here:
// reads every class of the jar args[0] with ASM and writes the model that Cleaner reads to args[1].
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class Extractor extends ClassVisitor {
	private Element relationships, classList, classDetails, classElement, details;
	private String className;

	private Extractor(Element root) {
		super(Opcodes.ASM9);
		relationships = root.addElement("relationships");
		Element declarations = root.addElement("declarations");
		classList = declarations.addElement("classList");
		classDetails = declarations.addElement("classDetails");
	}

	private static String vis(int access) {
		if ((access & Opcodes.ACC_PUBLIC) != 0)
			return "public";
		if ((access & Opcodes.ACC_PROTECTED) != 0)
			return "protected";
		if ((access & Opcodes.ACC_PRIVATE) != 0)
			return "private";
		return "package";
	}

	private void fact(String kind, String from, String to) {
		relationships.addElement(kind).addAttribute("from", from).addAttribute("to", to);
	}

	private String member(String kind, int access, String name) {
		String id = className + "." + name;
		details.addElement(kind).addAttribute("id", id).addAttribute("vis", vis(access));
		return id;
	}

	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		className = name;
		classElement = classList.addElement("class").addAttribute("id", name).addAttribute("vis", vis(access));
		details = classDetails.addElement("class").addAttribute("id", name);
	}

	// A nested class's own visibility is only in its InnerClasses entry.
	public void visitInnerClass(String name, String outerName, String innerName, int access) {
		if (name.equals(className))
			classElement.addAttribute("vis", vis(access));
	}

	public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
		fact("annotations", className, descriptor.substring(1, descriptor.length() - 1));
		return null;
	}

	public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
		member("field", access, name);
		return null;
	}

	public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
		final String id = member("method", access, name + descriptor);
		return new MethodVisitor(Opcodes.ASM9) {
			public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
				fact("annotations", id, descriptor.substring(1, descriptor.length() - 1));
				return null;
			}

			public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
				fact("calls", id, owner + "." + name + descriptor);
			}

			public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
				fact("references", id, owner + "." + name);
			}
		};
	}

	public static void main(String[] args) throws IOException {
		Document document = DocumentHelper.createDocument();
		Extractor extractor = new Extractor(document.addElement("model"));
		ZipFile jar = new ZipFile(args[0]);
		for (Enumeration<? extends ZipEntry> entries = jar.entries(); entries.hasMoreElements();) {
			ZipEntry entry = entries.nextElement();
			if (entry.getName().endsWith(".class"))
				new ClassReader(jar.getInputStream(entry)).accept(extractor, 0);
		}
		jar.close();
		XMLWriter writer = new XMLWriter(new FileWriter(args[1]));
		writer.write(document);
		writer.close();
	}
}
