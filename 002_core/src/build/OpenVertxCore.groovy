/*
 * Build step: copies vertx-core 2.1.6 into this module's output so that its jar stands in for
 * vertx-core. Private members that the traced handlers reach are opened to package access, and
 * the stock classes that src/main/java replaces are left out.
 */
import java.util.zip.ZipFile
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.FieldVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

// Simple class names, without .class, whose bytecode goes through open; every other copied entry
// is written unchanged.
def opened = ['DefaultEventBus', 'DefaultEventBus$ConnectionHolder', 'DefaultAsyncFile', 'DefaultHttpClientRequest']
// find returns null when no such artifact is resolved, so reading .file then fails and the step
// stops.
def jar = project.artifacts.find { it.groupId == 'io.vertx' && it.artifactId == 'vertx-core' }.file
def sources = new File(project.basedir, 'src/main/java')
def output = new File(project.build.outputDirectory)

byte[] open(byte[] bytes) {
  // Flags of 0 compute neither frames nor stack sizes; only access bits change, so the existing
  // values stay valid.
  def writer = new ClassWriter(0)
  new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, writer) {
    FieldVisitor visitField(int access, String name, String desc, String sig, Object value) {
      // Clearing ACC_PRIVATE leaves package access, and fields also lose ACC_SYNTHETIC.
      super.visitField(access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC), name, desc, sig, value)
    }
    MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exceptions) {
      super.visitMethod(access & ~Opcodes.ACC_PRIVATE, name, desc, sig, exceptions)
    }
    void visitInnerClass(String name, String outer, String inner, int access) {
      // The InnerClasses attribute keeps its own access flags, which are opened the same way.
      super.visitInnerClass(name, outer, inner, access & ~Opcodes.ACC_PRIVATE)
    }
  }, 0)
  writer.toByteArray()
}

// withCloseable closes the jar once all entries are written, even if one fails.
new ZipFile(jar).withCloseable { zip ->
  zip.entries().findAll { !it.directory }.each { entry ->
    def name = entry.name
    // For example, a/b/C.class is skipped when src/main/java/a/b/C.java exists, while
    // a/b/C$D.class looks for C$D.java and so is still copied.
    if (name.endsWith('.class') && new File(sources, name - '.class' + '.java').exists()) {
      return
    }
    byte[] bytes = zip.getInputStream(entry).bytes
    def simpleName = name.tokenize('/').last() - '.class'
    if (name.endsWith('.class') && simpleName in opened) {
      bytes = open(bytes)
    }
    def target = new File(output, name)
    // Package directories must exist before the bytes are written; an existing file is
    // overwritten.
    target.parentFile.mkdirs()
    target.bytes = bytes
  }
}
log.info("Opened vertx-core classes written to ${output}")
