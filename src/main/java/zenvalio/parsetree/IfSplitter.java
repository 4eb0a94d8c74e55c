package zenvalio.parsetree;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCBlock;
import com.sun.tools.javac.tree.JCTree.JCCase;
import com.sun.tools.javac.tree.JCTree.JCExpression;
import com.sun.tools.javac.tree.JCTree.JCExpressionStatement;
import com.sun.tools.javac.tree.JCTree.JCStatement;
import com.sun.tools.javac.tree.JCTree.JCSwitch;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.ListBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jmlspecs.openjml.IJmlVisitor;
import org.jmlspecs.openjml.JmlTree;
import org.jmlspecs.openjml.JmlTreeScanner;

/**
 * IfSplitter splits ifs and switches into several consecutive loops.
 */

public class IfSplitter extends JmlTreeScanner implements IJmlVisitor{
		
	/**
	 * Returns the loop as a list of loops with the same header, one per execution path through its
	 * body. A loop that is not a while, for or do-while, has no block body, or has nothing to
	 * split comes back alone in a one-element list.
	 */
	public static List<JCStatement> split(JCStatement loop, Context context){
		
		JmlTree.Maker make = JmlTree.Maker.instance(context);
		List<JCStatement> ret = new ArrayList<JCStatement>();
		
		//General Elements of the Loop
		
		JCStatement LoopBody = null;
		JCExpression condition = null;
		List<JCStatement> init = null;
		List<JCExpressionStatement> step = null;
		
		//If the loop doesn't contain ifs or switches, it can't be splitted, so return loop as it is.
		
		if(!loop.toString().contains("if") && !loop.toString().contains("switch")){
			// The substring test reads the printed tree, so an identifier such as diff also counts
			// as an if. Such loops still go through the checks below.
			ret.add(loop);
			return ret;
		}
		
		//Treat different loop types. After retrieving the loop body, it has to be checked if the 
		//body consists a JCBlock, which can be splitted to bodies. Else the loop can not be splitted
		//either, so it is returned as it is.
		
	if(loop instanceof JCTree.JCWhileLoop){
			
			// The header parts are kept so that every rebuilt loop gets the same condition, and
			// for a for loop the same init and step.
			LoopBody = ((JCTree.JCWhileLoop) loop).getStatement();
			condition = ((JCTree.JCWhileLoop) loop).getCondition();
			
			if(!(LoopBody instanceof JCTree.JCBlock)){
				ret.add(loop);
				return ret;
			}
		} else if(loop instanceof JCTree.JCForLoop){
				
			LoopBody = ((JCTree.JCForLoop) loop).getStatement();
			condition = ((JCTree.JCForLoop) loop).getCondition();
			init = ((JCTree.JCForLoop) loop).getInitializer();
			step = ((JCTree.JCForLoop) loop).getUpdate();
			
			if(!(LoopBody instanceof JCTree.JCBlock)){
				ret.add(loop);
				return ret;
			}
		} else if(loop instanceof JCTree.JCDoWhileLoop){
				
			LoopBody = ((JCTree.JCDoWhileLoop) loop).getStatement();
			condition = ((JCTree.JCDoWhileLoop) loop).getCondition();
				
			if(!(LoopBody instanceof JCTree.JCBlock)){
				ret.add(loop);
				return ret;
			}
		} else {
			ret.add(loop);
			return ret;
		}
		
		//Each entry of bodies holds the statements of one possible loop body (one per execution
		//path). For example if an if with an else part appeared in the original loop body, there
		//are 2 loop bodies possible after the splitting. Statements which are not split are added
		//to every loop body. splitFlag makes sure that only the first splittable statement is split,
		//later ones are handled by the recursive calls.
		
		ArrayList<JCStatement>[] bodies = new ArrayList[5]; 
		// Only bodies[0] exists from the start. The other slots are created while splitting, one
		// per branch; the array grows when a switch has more than five cases.
		bodies[0] = new ArrayList<JCStatement>();
		List<JCStatement> allstats = ((JCTree.JCBlock) LoopBody).getStatements();
		// The flags of the original block are reused for every rebuilt body.
		long flags = ((JCTree.JCBlock) LoopBody).flags;
		boolean splitFlag = false;
		
		//Now the loop body (as a JCBlock) gets transformed in one or more bodies (for each possible execution 
		//path). So we have to iterate over the body elements (JCStatements).
		
		for(JCStatement check : allstats){
			
			//If the statement is a block and contains an if, then their statements get added to the statements 
			//which will go into the bodies.
			
			if(splittable(check) && !splitFlag){
				// A block containing an if is not split here. Its statements are appended flat to
				// every existing body, and the if inside is split when the rebuilt loop is split
				// again.
				if(check.toString().startsWith("{") &&
						check.toString().endsWith("}") &&
						check.toString().contains("if")){
					for(int i = 1; i < bodies.length; i++){
						if(bodies[i] != null){
							bodies[i].addAll(((JCTree.JCBlock) check).getStatements());
						}
					}
					bodies[0].addAll(((JCTree.JCBlock) check).getStatements());
				}
			
			//Otherwise the statement is split into its parts and each part goes into its own body.
			
				else {	
					
					// After the first if or switch, later ones in this body are added whole to
					// every body and are split in the recursive calls.
					splitFlag = true; 
					List<JCStatement> splitted = splitStatement(check, make);
					if(splitted.size() > bodies.length) bodies = Arrays.copyOf(bodies, splitted.size());
					
					//A missing body is only created if the previous body exists; it is a copy of the
					//previous body without its last statement. For an if without an else a body is
					//still created for the implicit else, but nothing is added to it.
					
					for(int i = 0; i < splitted.size(); i++){
						// A new body copies the previous one minus the branch just added to it.
						// Example: body [a; if(c) t else e; b] gives [a, t] and [a, e], and b is
						// then appended to both.
						if(bodies[i] == null && i > 0 && bodies[i-1] != null){
							bodies[i] = new ArrayList<JCStatement>();
							for(int j = 0; j < bodies[i-1].size() - 1; j++){
								bodies[i].add(bodies[i-1].get(j));
							}
						}
						// The else part of an if without else is null, so its body keeps only the
						// shared statements.
						if(splitted.get(i) != null){
							bodies[i].add(splitted.get(i));
						}
					}
				}
			} 
			
			//If the check isn't splittable then it gets added to the statement list of each
			//body.
			
			else {
				// Every body that exists at this point receives the statement, so statements after
				// a split appear on all paths.
				for(int i = 1; i < bodies.length; i++){
					if(bodies[i] != null){
						bodies[i].add(check);
					}
				}
				
				bodies[0].add(check);
			}
		}
		
		//If nothing was split or flattened, the rebuilt loop would be the same one, so it is returned as it is.
		
		if(!splitFlag && bodies[0].equals(allstats)){
			ret.add(loop);
			return ret;
		}
		
			//Here we finalize all loops and add them to the ret list. Each new loop is split
			//again to check for further ifs or switches.
			
			for(int i = 0; i < bodies.length; i++){
				if(bodies[i] != null){
					JCTree.JCStatement[] body_i = new JCTree.JCStatement[bodies[i].size()];
					
					//If bodies at the current index are not null, they will be converted into an Array, which is
					//necessary to create a new body with extracted statements. Statements after return statements 
					//will be ignored as of Java rules.
					
					for(int j = 0; j < bodies[i].size(); j++){
						body_i[j] = bodies[i].get(j);
						// Only a return at the top level of the body ends it. j+1 keeps the return
						// itself, e.g. [a, return, b] becomes [a, return].
						if(body_i[j] instanceof JCTree.JCReturn){
							body_i = Arrays.copyOf(body_i, j+1);
							break;
						}
					}
					
					// Maker.Block takes a javac List, not a java.util.List.
					com.sun.tools.javac.util.List<JCStatement> stats = com.sun.tools.javac.util.List.from(body_i);
					JCBlock body = make.Block(flags, stats);
					
					if(loop instanceof JCTree.JCWhileLoop){
							
						JCTree.JCWhileLoop jcwl = make.WhileLoop(condition, body);
						// The rebuilt loop is wrapped as a JML loop with no specifications, the
						// node type LoopScanner collects.
						JmlTree.JmlWhileLoop WL = make.JmlWhileLoop(jcwl, null);
						ret.addAll(split(WL, context));
						
					} else if(loop instanceof JCTree.JCForLoop){
						
						// These casts hold because init and step came from the javac getters
						// above, which return javac Lists.
						JCTree.JCForLoop jcfl = make.ForLoop((com.sun.tools.javac.util.List<JCStatement>) init, condition, 
								(com.sun.tools.javac.util.List<JCExpressionStatement>) step, body);
						JmlTree.JmlForLoop FL = make.JmlForLoop(jcfl, null);
						ret.addAll(split(FL, context));
						
					} else if(loop instanceof JCTree.JCDoWhileLoop){
						
						JCTree.JCDoWhileLoop jcdwl = make.DoLoop(body, condition);
						JmlTree.JmlDoWhileLoop DWL = make.JmlDoWhileLoop(jcdwl, null);
						ret.addAll(split(DWL, context));		
					}					
				}
			}
			return ret;
	}

	//splitStatement can handle ifs and switches.
	//An if is split into its then part and its else part, a switch into its cases.
		
	private static List<JCStatement> splitStatement(JCStatement s, JmlTree.Maker make){
		// For an if the list is always [then, else], with else possibly null. For a switch it
		// holds one block per case with statements, in order: the case's statements up to its
		// first break, which leaves the switch and so is left out of the block.
		List<JCStatement> splitted = new ArrayList<JCStatement>();
		if(s instanceof JCTree.JCIf){
			JCStatement thenpart = ((JCTree.JCIf) s).getThenStatement();
			JCStatement elsepart = ((JCTree.JCIf) s).getElseStatement();
				
			splitted.add(thenpart);
			splitted.add(elsepart);
		} else if(s instanceof JCTree.JCSwitch){
			List<JCCase> s_cases = ((JCTree.JCSwitch) s).getCases();
			for(JCCase c : s_cases){
				List<JCStatement> stats = c.stats;
				if(stats != null && !stats.isEmpty()){
					ListBuffer<JCStatement> path = new ListBuffer<JCStatement>();
					for(JCStatement st : stats){
						if(st instanceof JCTree.JCBreak && ((JCTree.JCBreak) st).label == null) break;
						path.append(st);
					}
					splitted.add(make.Block(0, path.toList()));
				}
			}
			return splitted;
		}
		return splitted;	
	}
		
	//Returns true, if statement is splittable, false if not.
	//A statement is splittable, if it is an if or a switch, or a block whose text contains an if.
	
	private static boolean splittable(JCStatement s){
		// The block test is on printed text, like the one in split. Null is never splittable.
		if(s instanceof JCTree.JCIf){
			return true;
		} else if(s instanceof JCSwitch){
			return true;
		} else if(s != null && s.toString().startsWith("{") &&
				s.toString().endsWith("}") &&
				s.toString().contains("if")){
			return true;
		}
		return false;
	}
	
	@Override
	public void visitIf(JCTree.JCIf that){
		super.visitIf(that);
	}
}
