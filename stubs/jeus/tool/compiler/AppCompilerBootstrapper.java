package jeus.tool.compiler;

import java.io.File;
import java.util.jar.JarFile;

/**
 * Stand-in for the application compiler, a program of its own: it checks that each argument is
 * an archive and reports how many classes it would compile, or fails with exit code 1.
 */
public class AppCompilerBootstrapper {
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: AppCompilerBootstrapper ARCHIVE...");
            System.exit(1);
        }
        for (String arg : args) {
            if (!new File(arg).isFile()) {
                System.err.println(arg + " is not an archive.");
                System.exit(1);
            }
            try (JarFile jar = new JarFile(arg)) {
                long classes = jar.stream().filter(e -> e.getName().endsWith(".class")).count();
                System.out.println(arg + ": " + classes + " classes compiled.");
            }
        }
    }
}
