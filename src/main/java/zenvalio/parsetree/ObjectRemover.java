package zenvalio.parsetree;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCArrayAccess;
import com.sun.tools.javac.tree.JCTree.JCAssign;
import com.sun.tools.javac.tree.JCTree.JCAssignOp;
import com.sun.tools.javac.tree.JCTree.JCBinary;
import com.sun.tools.javac.tree.JCTree.JCFieldAccess;
import com.sun.tools.javac.tree.JCTree.JCIdent;
import com.sun.tools.javac.tree.JCTree.JCIf;
import com.sun.tools.javac.tree.JCTree.JCMethodInvocation;
import com.sun.tools.javac.tree.JCTree.JCParens;
import com.sun.tools.javac.tree.JCTree.JCSynchronized;
import com.sun.tools.javac.tree.JCTree.JCUnary;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.jmlspecs.openjml.IJmlVisitor;
import org.jmlspecs.openjml.JmlTreeTranslator;

/**
 * removes all expressions involving variables of an object type
 */
public class ObjectRemover extends JmlTreeTranslator implements IJmlVisitor {
	
	/**
	 * A translate returning null means the subtree was removed, and its original form is then on
	 * removed.
	 */
	ObjectSet objects;
	/**
	 * Parents pop the entries of their removed children and push one clone of themselves in their
	 * place.
	 */
	Stack<JCTree> removed;
	/**
	 * Holds, for each list that lost elements, a copy with the originals in their positions.
	 * visitApply pops it for the arguments.
	 */
	Stack<List<JCTree>> removedLists;
	
	/**
	 * Creates a new ObjectRemover
	 * @param objects the set of object variables which will be removed
	 */
	public ObjectRemover(ObjectSet objects){
		this.objects = objects;
		this.removed = new Stack<JCTree>();
		this.removedLists = new Stack<List<JCTree>>();
	}
	
	/**
	 * Elements are replaced in place, so a removed element stays in the list as null and the same
	 * list object is returned.
	 */
	public <T extends JCTree> com.sun.tools.javac.util.List<T> translate(com.sun.tools.javac.util.List<T> trees){
		if (trees == null) return null;
		boolean changed = false;
		List<JCTree> clone = new ArrayList<JCTree>(); 
		for (com.sun.tools.javac.util.List<T> l = trees; l.nonEmpty(); l = l.tail) {
			l.head = translate(l.head);
			if(l.head == null){
				// Popping right after the element came back null takes that element's own entry.
				clone.add(removed.pop());
				changed = true;
			}
			else clone.add(l.head);
		}
		if (changed)
			removedLists.push(clone);
		return trees;
	}
	
	@Override
	public void visitIf(JCIf tree) {
		// The clone is taken before translating because translate overwrites the fields of tree.
		JCIf clone = (JCIf) tree.clone();
		tree.cond = translate(tree.cond);
		// The branches may push entries of their own above the condition's.
		int condEntry = removed.size() - 1;
		tree.thenpart = translate(tree.thenpart);
		tree.elsepart = translate(tree.elsepart);
		
		if(tree.cond == null){
			//if the condition is removed, the whole if statement is removed
			clone.cond = (JCTree.JCExpression) removed.remove(condEntry);
			removed.push(clone);
			this.result = null;
		}
		else 
			this.result = tree;
	}
	
	@Override
	public void visitUnary(JCUnary tree){
		JCUnary clone = (JCUnary) tree.clone();
		tree.arg = translate(tree.arg);
		if(tree.arg == null){
			clone.arg = (JCTree.JCExpression) removed.pop();
			removed.push(clone);
			this.result = null;
		}
		else
			this.result = tree;
	}
	
	@Override
	public void visitBinary(JCBinary tree){
		JCBinary clone = (JCBinary) tree.clone();
		tree.lhs = translate(tree.lhs);
		tree.rhs = translate(tree.rhs);
		if(tree.lhs != null && tree.rhs != null) {
			this.result = tree;
		}
		else {
			// Whether one or both operands were removed, their entries are replaced by a single
			// clone of the whole expression, which gets back the removed operands intact.
			if(tree.rhs == null)
				clone.rhs = (JCTree.JCExpression) removed.pop();
			if(tree.lhs == null)
				clone.lhs = (JCTree.JCExpression) removed.pop();
			removed.push(clone);
			this.result = null;
		}
	}
	
	@Override
	public void visitApply(JCMethodInvocation tree){
		JCMethodInvocation clone = (JCMethodInvocation) tree.clone();
		tree.meth = translate(tree.meth);
		tree.args = translate(tree.args);
		// A removed argument shows up as a null element, since the list itself is returned.
		if(tree.meth == null || tree.args == null || tree.args.contains(null)){
			//if the meth is removed then we remove everything
			//if any args are removed then we remove everything
			if(tree.args == null || tree.args.contains(null)){
				//restore the arguments of the clone from the list recorded while translating them
					com.sun.tools.javac.util.List<JCTree.JCExpression> newclone = com.sun.tools.javac.util.List.<JCTree.JCExpression>nil();
				// The recorded list restores every argument, removed ones included, in its
				// original position.
				for (JCTree t : removedLists.pop()) {
					newclone = newclone.append((JCTree.JCExpression) t);
				}
				clone.args = newclone;
			}

			if(tree.meth == null)
				clone.meth = (JCTree.JCExpression) removed.pop();
			removed.push(clone);
				
				this.result = null;
		}
		else
			this.result = tree;
	}
	
	@Override
	public void visitAssign(JCAssign tree){
		JCAssign clone = (JCAssign) tree.clone();
		tree.lhs = translate(tree.lhs);
		tree.rhs = translate(tree.rhs);
		
		if(tree.lhs != null && tree.rhs != null) 
			this.result = tree;
		else {
			// Entries are popped in reverse order of translation: rhs first, then lhs.
			if(tree.rhs == null)
				clone.rhs = (JCTree.JCExpression) removed.pop();
			if(tree.lhs == null)
				clone.lhs = (JCTree.JCExpression) removed.pop();
			removed.push(clone);
			
			this.result = null;
		}
	}
	
	@Override
	public void visitAssignop(JCAssignOp tree){
		JCAssignOp clone = (JCAssignOp) tree.clone();
		tree.lhs = translate(tree.lhs);
		tree.rhs = translate(tree.rhs);
		
		if(tree.lhs != null && tree.rhs != null) 
			this.result = tree;
		else {
			if(tree.rhs == null)
				clone.rhs = (JCTree.JCExpression) removed.pop();
			if(tree.lhs == null)
				clone.lhs = (JCTree.JCExpression) removed.pop();
			removed.push(clone);
			
			this.result = null;
		}
	}
	
	@Override
	public void visitSynchronized(JCSynchronized tree){
		JCSynchronized clone = (JCSynchronized) tree.clone();
		tree.lock = translate(tree.lock);
		// The body may push entries of its own above the lock's.
		int lockEntry = removed.size() - 1;
		tree.body = translate(tree.body);

		if(tree.lock == null){
			clone.lock = (JCTree.JCExpression) removed.remove(lockEntry);
			removed.push(clone);
			
			// If the lock is removed, the statement is replaced by its body, so the body stays
			// without the synchronized block.
			this.result = tree.body;
		}
		else 
			this.result = tree;
	}

	@Override
	public void visitParens(JCParens tree){
		JCParens clone = (JCParens) tree.clone();
		tree.expr = translate(tree.expr);
		if(tree.expr == null){
			clone.expr = (JCTree.JCExpression) removed.pop();
			removed.push(clone);
			this.result = null;
		}
		else
			this.result = tree;
	}
	
	@Override
	public void visitSelect(JCFieldAccess tree){
		JCFieldAccess clone = (JCFieldAccess) tree.clone();
		tree.selected = translate(tree.selected);
		if(tree.selected == null){
			clone.selected = (JCTree.JCExpression) removed.pop();
			removed.push(clone);
			this.result = null;
		}
		else 
			this.result = tree;
	}
	
	@Override
	public void visitIndexed(JCArrayAccess tree){
		JCArrayAccess clone = (JCArrayAccess) tree.clone();
		tree.indexed = translate(tree.indexed);
		tree.index = translate(tree.index);
		
		if(tree.indexed == null || tree.index == null){
			if(tree.index == null)
				clone.index = (JCTree.JCExpression) removed.pop();
			if(tree.indexed == null)
				clone.indexed = (JCTree.JCExpression) removed.pop();
			removed.push(clone);
			this.result = null;
		}
		else
			this.result = tree;
	}
	
	@Override
	public void visitIdent(JCIdent tree){
		// Matches on the printed identifier, so every occurrence of a listed name is removed,
		// wherever it appears.
		if(objects.contains(tree.toString())){
			removed.push(tree);
			this.result = null;
		}
		else
			this.result = tree;
	}

	/**
	 * Returns the stack itself, oldest removal first.
	 */
	public List<JCTree> getRemoved(){
		return this.removed;
	}
	
	/**
	 * Convenience static method for handling traversing.
	 * @param tree the tree for which objectstatements should be removed, topelevel.
	 * @param objects the set of object variables which will be removed
	 * @return the removed expressions
	 */
	public static List<JCTree> removeObjectStatements(JCTree tree, ObjectSet objects){
		ObjectRemover translator = new ObjectRemover(objects);
		// The tree is changed in place. The returned list holds the removed expressions and
		// statements.
		tree = translator.translate(tree);
		return translator.getRemoved();
	}

}
