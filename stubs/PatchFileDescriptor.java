/*
 * Stand-in for the Windows host on Linux: the Windows JRE's FileDescriptor has a private static
 * standardStream(int), which WinsockIPv6.newFD calls by reflection and no JDK on Linux has. This
 * program reads the running JDK's java/io/FileDescriptor.class, adds that method, returning a new
 * FileDescriptor (newFD sets its fd field itself), and writes the class under the folder given,
 * for java --patch-module java.base=that folder.
 */
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import jdk.internal.org.objectweb.asm.ClassReader;
import jdk.internal.org.objectweb.asm.ClassVisitor;
import jdk.internal.org.objectweb.asm.ClassWriter;
import jdk.internal.org.objectweb.asm.MethodVisitor;
import jdk.internal.org.objectweb.asm.Opcodes;

public class PatchFileDescriptor {

    public static void main(String[] args) throws Exception {
        ClassReader reader;
        try (InputStream in = Object.class.getResourceAsStream("/java/io/FileDescriptor.class")) {
            reader = new ClassReader(in);
        }
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM8, writer) {
            @Override
            public void visitEnd() {
                MethodVisitor mv = super.visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC, "standardStream",
                        "(I)Ljava/io/FileDescriptor;", null, null);
                mv.visitCode();
                mv.visitTypeInsn(Opcodes.NEW, "java/io/FileDescriptor");
                mv.visitInsn(Opcodes.DUP);
                mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/io/FileDescriptor", "<init>", "()V", false);
                mv.visitInsn(Opcodes.ARETURN);
                mv.visitMaxs(0, 0);
                mv.visitEnd();
                super.visitEnd();
            }
        }, 0);
        Path out = Paths.get(args[0], "java", "io", "FileDescriptor.class");
        Files.createDirectories(out.getParent());
        Files.write(out, writer.toByteArray());
    }
}
