/*
 * Plain folders act as the workspace; a build runs javac over src/ and stores the problems in a
 * static map that findMarkers reads.
 */
package org.eclipse.core.resources;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Stand-in for Eclipse's ResourcesPlugin and workspace: the workspace is the folder named by the
 * system property "osgi.instance.area" (what Eclipse's -data sets; the host sets it), a project is
 * a sub-folder of it. Building a project compiles every .java file of its src/ with javac into
 * bin/; the compiler's errors and warnings become the project's markers.
 */
public final class ResourcesPlugin {
	/** Markers of the last build, by project location. */
	private static final Map<String, IMarker[]> MARKERS = new HashMap<String, IMarker[]>();

	public static IWorkspace getWorkspace() {
		final File root = new File(System.getProperty("osgi.instance.area", System.getProperty("user.dir")));
		return () -> new IWorkspaceRoot() {
			public String getName() {
				return "";
			}

			public IPath getLocation() {
				return new Path(root.getAbsolutePath());
			}

			public IProject getProject(String name) {
				return new Project(new File(root, name).getAbsoluteFile());
			}
		};
	}

	private static class Project implements IProject {
		private final File location;

		Project(File location) {
			this.location = location;
		}

		public String getName() {
			return location.getName();
		}

		public IPath getLocation() {
			return new Path(location.getPath());
		}

		/**
		 * Type, subtype flag and depth are ignored; an unbuilt or missing project gives an empty
		 * array, where Eclipse throws for a resource that does not exist.
		 */
		public IMarker[] findMarkers(String type, boolean includeSubtypes, int depth) {
			synchronized (MARKERS) {
				IMarker[] markers = MARKERS.get(location.getPath());
				return markers == null ? new IMarker[0] : markers;
			}
		}

		/**
		 * Kind and monitor are ignored: every call recompiles all of src/, unlike Eclipse's
		 * incremental builders.
		 */
		public void build(int kind, IProgressMonitor monitor) {
			File bin = new File(location, "bin");
			bin.mkdirs();
			List<File> sources;
			try (Stream<java.nio.file.Path> files = Files.walk(new File(location, "src").toPath())) {
				sources = files.filter(f -> f.toString().endsWith(".java")).map(f -> f.toFile()).collect(Collectors.toList());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
			DiagnosticCollector<JavaFileObject> problems = new DiagnosticCollector<JavaFileObject>();
			StandardJavaFileManager files = javac.getStandardFileManager(problems, null, null);
			javac.getTask(null, files, problems, List.of("-d", bin.getPath(), "-cp", bin.getPath(), "-g", "-proc:none"),
					null, files.getJavaFileObjectsFromFiles(sources)).call();
			List<IMarker> markers = new ArrayList<IMarker>();
			for (Diagnostic<? extends JavaFileObject> d : problems.getDiagnostics()) {
				int severity = d.getKind() == Diagnostic.Kind.ERROR ? IMarker.SEVERITY_ERROR : IMarker.SEVERITY_WARNING;
				if (d.getKind() != Diagnostic.Kind.NOTE && d.getKind() != Diagnostic.Kind.OTHER)
					markers.add(new Marker(severity, d.getMessage(Locale.ROOT)));
			}
			synchronized (MARKERS) {
				MARKERS.put(location.getPath(), markers.toArray(new IMarker[0]));
			}
		}
	}

	private static class Marker implements IMarker {
		private final Map<String, Object> attributes = new HashMap<String, Object>();

		Marker(int severity, String message) {
			attributes.put(SEVERITY, severity);
			attributes.put(MESSAGE, message);
		}

		public Object getAttribute(String attributeName) {
			return attributes.get(attributeName);
		}
	}
}
