/*
 * Two shared instances, BEGIN and END, bracket an expression inside the command stream and print
 * as "<<<" and ">>>". Because every constructor is private, only these nested classes can create
 * markers.
 */
package net.lanvomex.script.command;

public class ExpressionMarker extends Command {

	public static final ExpressionMarker BEGIN = new BeginExpressionMarker();
	public static final ExpressionMarker END = new EndExpressionMarker();
	
	/**
	 * Private, so subclasses can exist only as the nested classes below.
	 */
	private ExpressionMarker() {
	}
	
	public static class BeginExpressionMarker extends ExpressionMarker {
		private BeginExpressionMarker() {
		}

		@Override
		public String toString() {
			return "<<<";
		}

		@Override
		public boolean equals(Object obj) {
			// Equality is identity with the shared BEGIN instance, so a marker built any other way
			// never equals it.
			return BEGIN == obj;
		}

		@Override
		public int hashCode() {
			// Fixed hash codes 0 and 1 differ between the two kinds and agree with the
			// identity-based equals.
			return 0;
		}
		
	}
	public static class EndExpressionMarker extends ExpressionMarker {
		private EndExpressionMarker() {
		}

		@Override
		public String toString() {
			return ">>>";
		}
		
		@Override
		public boolean equals(Object obj) {
			return END == obj;
		}

		@Override
		public int hashCode() {
			return 1;
		}
		
	}
}
