/*
 * Every handle reparses the editor text on each question, reusing the last tree while the text is
 * unchanged, so a Method handle means whichever declaration now sits at its index; JDT handles
 * instead name a method by its name and parameter types.
 */
package org.eclipse.jdt.internal.core;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageDeclaration;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jface.text.IDocument;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ImportTree;
import com.sun.source.tree.Tree;
import com.sun.source.util.JavacTask;
import com.sun.tools.javac.tree.JCTree.JCClassDecl;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.tree.JCTree.JCVariableDecl;

/**
 * Stand-in for JDT's Java model: a compilation unit is a document of an open editor; types and
 * methods are handles (a type by its dotted name in the file, a method by its index in the type)
 * resolved by parsing the document's current text with the JDK's javac parser on every question,
 * so offsets follow edits. The project is the workspace folder the file lies in; its class path is
 * its source folder /name/src.
 */
public final class JavaModel {

	/** The compilation unit of a file of the workspace, read from the given document. */
	public static ICompilationUnit createCompilationUnit(File file, IDocument document) {
		IPath relative = new Path(file.getAbsolutePath()).makeRelativeTo(ResourcesPlugin.getWorkspace().getRoot().getLocation());
		return new Unit(file.getName(), document, project(ResourcesPlugin.getWorkspace().getRoot().getProject(relative.segment(0))));
	}

	private static IJavaProject project(final IProject project) {
		return new IJavaProject() {
			public String getElementName() {
				return project.getName();
			}

			public IJavaProject getJavaProject() {
				return this;
			}

			public IProject getProject() {
				return project;
			}

			// The project's .classpath is not read and ignoreUnresolvedEntry is ignored: the
			// source folder is the only entry.
			public IClasspathEntry[] getResolvedClasspath(boolean ignoreUnresolvedEntry) {
				return new IClasspathEntry[] { new IClasspathEntry() {
					public int getEntryKind() {
						return CPE_SOURCE;
					}

					public IPath getPath() {
						return new Path("/" + project.getName() + "/src");
					}
				} };
			}
		};
	}

	private static class Unit implements ICompilationUnit {
		final String name;
		final IDocument document;
		final IJavaProject project;

		Unit(String name, IDocument document, IJavaProject project) {
			this.name = name;
			this.document = document;
			this.project = project;
		}

		public String getElementName() {
			return name;
		}

		public IJavaProject getJavaProject() {
			return project;
		}

		/** The last text parsed and its tree: the document is parsed again only when it changed. */
		private String parsedText;
		private CompilationUnitTree parsed;

		synchronized CompilationUnitTree parse() {
			final String text = document.get();
			if (text.equals(parsedText))
				return parsed;
			JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///" + name), JavaFileObject.Kind.SOURCE) {
				@Override
				public CharSequence getCharContent(boolean ignoreEncodingErrors) {
					return text;
				}
			};
			JavacTask task = (JavacTask) ToolProvider.getSystemJavaCompiler().getTask(null, null, d -> { }, null, null, List.of(source));
			try {
				parsed = task.parse().iterator().next();
				parsedText = text;
				return parsed;
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}

		String packageName(CompilationUnitTree tree) {
			return tree.getPackageName() == null ? "" : tree.getPackageName().toString();
		}

		public IPackageDeclaration[] getPackageDeclarations() {
			final String pkg = packageName(parse());
			if (pkg.isEmpty())
				return new IPackageDeclaration[0];
			return new IPackageDeclaration[] { new IPackageDeclaration() {
				public String getElementName() {
					return pkg;
				}

				public IJavaProject getJavaProject() {
					return project;
				}
			} };
		}

		public IType[] getAllTypes() {
			List<IType> types = new ArrayList<IType>();
			for (Tree t : parse().getTypeDecls())
				if (t instanceof JCClassDecl)
					addTypes(types, (JCClassDecl) t, "");
			return types.toArray(new IType[0]);
		}

		private void addTypes(List<IType> types, JCClassDecl c, String outer) {
			String name = outer + c.getSimpleName();
			types.add(new Type(this, name));
			for (Tree member : c.getMembers())
				if (member instanceof JCClassDecl)
					addTypes(types, (JCClassDecl) member, name + ".");
		}

		/** The type of the given dotted name in the current text, or null. */
		JCClassDecl findType(CompilationUnitTree tree, String dottedName) {
			List<? extends Tree> members = tree.getTypeDecls();
			JCClassDecl found = null;
			for (String part : dottedName.split("\\.")) {
				found = null;
				for (Tree t : members)
					if (t instanceof JCClassDecl && ((JCClassDecl) t).getSimpleName().contentEquals(part))
						found = (JCClassDecl) t;
				if (found == null)
					return null;
				members = found.getMembers();
			}
			return found;
		}
	}

	private static class Type implements IType {
		final Unit unit;
		final String name;

		Type(Unit unit, String name) {
			this.unit = unit;
			this.name = name;
		}

		public String getElementName() {
			return name.substring(name.lastIndexOf('.') + 1);
		}

		public IJavaProject getJavaProject() {
			return unit.project;
		}

		List<JCMethodDecl> methods(CompilationUnitTree tree) {
			List<JCMethodDecl> methods = new ArrayList<JCMethodDecl>();
			JCClassDecl c = unit.findType(tree, name);
			if (c != null)
				for (Tree member : c.getMembers())
					if (member instanceof JCMethodDecl)
						methods.add((JCMethodDecl) member);
			return methods;
		}

		/**
		 * A type no longer in the text gives no methods, where JDT throws JavaModelException for
		 * an element that does not exist.
		 */
		public IMethod[] getMethods() {
			int n = methods(unit.parse()).size();
			IMethod[] result = new IMethod[n];
			for (int i = 0; i < n; i++)
				result[i] = new Method(this, i);
			return result;
		}

		/**
		 * Looks the name up like javac: types of this file, single-type imports, the package, on-demand
		 * imports, java.lang. A type of a package is found as a source file of the project's src/ or a
		 * class of the JDK. Primitive, array and generic names give null.
		 */
		public String[][] resolveType(String typeName) {
			// The first match found wins; JDT returns every candidate when a name is ambiguous,
			// and also searches the project's libraries.
			if (!typeName.matches("[\\w$.]+") || Signature.createTypeSignature(typeName, false).length() == 1)
				return null;
			CompilationUnitTree tree = unit.parse();
			String pkg = unit.packageName(tree);
			String first = typeName.split("\\.")[0];
			for (IType type : unit.getAllTypes()) {
				String inFile = ((Type) type).name;
				if (inFile.equals(typeName) || inFile.endsWith("." + typeName))
					return new String[][] { { pkg, inFile } };
			}
			List<String> packages = new ArrayList<String>();
			for (ImportTree i : tree.getImports()) {
				String imported = i.getQualifiedIdentifier().toString();
				if (i.isStatic())
					continue;
				if (imported.endsWith("." + first))
					return new String[][] { { imported.substring(0, imported.lastIndexOf('.')), typeName } };
				if (imported.endsWith(".*"))
					packages.add(imported.substring(0, imported.length() - 2));
			}
			packages.add(0, pkg);
			packages.add("java.lang");
			for (String p : packages)
				if (exists(p, first))
					return new String[][] { { p, typeName } };
			if (typeName.contains(".") && exists(typeName.substring(0, typeName.lastIndexOf('.')), typeName.substring(typeName.lastIndexOf('.') + 1)))
				return new String[][] { { typeName.substring(0, typeName.lastIndexOf('.')), typeName.substring(typeName.lastIndexOf('.') + 1) } };
			return null;
		}

		private boolean exists(String pkg, String simpleName) {
			IPath src = unit.project.getProject().getLocation().append("src");
			if (src.append(pkg.replace('.', '/')).append(simpleName + ".java").toFile().exists())
				return true;
			try {
				Class.forName((pkg.isEmpty() ? "" : pkg + ".") + simpleName, false, ClassLoader.getPlatformClassLoader());
				return true;
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
	}

	private static class Method implements IMethod {
		final Type type;
		final int index;

		Method(Type type, int index) {
			this.type = type;
			this.index = index;
		}

		JCMethodDecl tree() {
			return type.methods(type.unit.parse()).get(index);
		}

		public String getElementName() {
			JCMethodDecl m = tree();
			return m.getReturnType() == null ? type.getElementName() : m.getName().toString();
		}

		public IJavaProject getJavaProject() {
			return type.unit.project;
		}

		public String getReturnType() {
			JCMethodDecl m = tree();
			return m.getReturnType() == null ? "V" : Signature.createTypeSignature(m.getReturnType().toString(), false);
		}

		public String[] getParameterTypes() {
			List<String> types = new ArrayList<String>();
			for (JCVariableDecl p : tree().getParameters())
				types.add(Signature.createTypeSignature(p.vartype.toString(), false));
			return types.toArray(new String[0]);
		}

		public int getFlags() {
			// Only the low twelve bits of the source modifiers; JDT also sets AccVarargs (0x80)
			// for a varargs method and higher flags such as deprecation.
			return (int) (tree().getModifiers().flags & 0xFFF);
		}

		public ISourceRange getNameRange() {
			final JCMethodDecl m = tree();
			final int length = m.getReturnType() == null ? type.getElementName().length() : m.getName().length();
			return new ISourceRange() {
				public int getOffset() {
					return m.pos;
				}

				public int getLength() {
					return length;
				}
			};
		}
	}
}
