/*
 * Keeps two ordered lists of regex-based rules, forward and reverse, and runs them in different
 * combinations: chaining every rule, taking the first rule that matches or changes the input, or
 * picking a rule by group number. Rule supplies no-op defaults that subclasses override, and each
 * combination depends on the default's "nothing done" value: 0 for span matching, the unchanged
 * string for transforms, and null for reversal.
 */
package unnamed;

import android.text.Spannable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class RuleChain {
	private List<Rule> forwardRules;
	private List<Rule> reverseRules;

	public RuleChain() {
		this.forwardRules = new ArrayList<Rule>();
		this.reverseRules = new ArrayList<Rule>();
	}

	/**
	 * A rule that returns 0 has not matched, so the first nonzero result wins and later rules are
	 * not asked.
	 */
	public int applySpan(Spannable spannable, CharSequence source, int start, int end) {
		// stop at the first rule that can actually do something
		for (RuleChain.Rule rule : forwardRules) {
			int result = rule.matchSpan(spannable, source, start, end);

			if (result != 0) {
				return result;
			}
		}

		return 0;
	}

	/**
	 * Reverse rules are searched before forward rules, and only the first rule with the group
	 * runs; a group with no rule returns the source unchanged.
	 */
	public String transformByGroup(int group, String source) {
		for (RuleChain.Rule rule : reverseRules) {
			if (rule.group == group) {
				return rule.applyRule(source);
			}
		}

		for (RuleChain.Rule rule : forwardRules) {
			if (rule.group == group) {
				return rule.applyRule(source);
			}
		}

		return source;
	}

	/**
	 * Each rule receives the previous rule's output, with all forward rules running first and then
	 * all reverse rules.
	 */
	public String transformAll(String source) {
		String result = source;

		for (RuleChain.Rule rule : forwardRules) {
			result = rule.applyRule(result);
		}

		for (RuleChain.Rule rule : reverseRules) {
			result = rule.applyRule(result);
		}

		return result;
	}

	/**
	 * Every rule sees the original source, and the loop stops at the first rule whose output
	 * differs from it; if no rule changes the source, the last output, which equals the source, is
	 * returned.
	 */
	public String transformWithContext(String source, HashSet<String> loading, String fsIdentifier, String rootPath) {
		String result = source;

		for (RuleChain.Rule rule : forwardRules) {
			result = rule.applyRuleWithContext(source, loading, fsIdentifier, rootPath);

			// only apply one (but do not take the output of a first application
			// and apply another one)
			if (!result.equals(source)) {
				break;
			}
		}

		return result;
	}

	/**
	 * Unlike the other methods, this runs every reverse rule, with no early stop.
	 */
	public void applySpanEffects(Spannable spannable, CharSequence source, int start, int end, int blockType) {
		for (RuleChain.Rule rule : reverseRules) {
			rule.applySpanEffect(spannable, source, start, end, blockType);
		}
	}

	public void addRule(RuleChain.Rule rule) {
		forwardRules.add(rule);
	}

	/**
	 * Uses the same search order as transformByGroup, but a missing group yields null, and so does
	 * a rule that keeps the default reverseRule.
	 */
	public String reverseByGroup(int group, String source) {
		for (RuleChain.Rule rule : reverseRules) {
			if (rule.group == group) {
				return rule.reverseRule(source);
			}
		}

		for (RuleChain.Rule rule : forwardRules) {
			if (rule.group == group) {
				return rule.reverseRule(source);
			}
		}

		return null;
	}

	/**
	 * Returns the first forward rule's applyRule output that differs from the source, or the
	 * source when no rule changes it.
	 */
	public String reverseAll(String source) {
		String result = source;

		for (RuleChain.Rule rule : forwardRules) {
			result = rule.applyRule(source);

			if (!result.equals(source)) {
				break;
			}
		}

		return result;
	}

	public void addReverseRule(RuleChain.Rule rule) {
		reverseRules.add(rule);
	}

	public String reverseAllContext(String source) {
		String result = source;

		for (RuleChain.Rule rule : forwardRules) {
			result = rule.reverseRuleContext(source);

			if (!result.equals(source)) {
				break;
			}
		}

		return result;
	}

	public static class Rule {
		public final Pattern pattern;
		public final int group;
		public Matcher matcher;

		/**
		 * The pattern is compiled once here, so an invalid expression throws when the rule is
		 * built rather than when it is used.
		 */
		public Rule(int group, String pattern) {
			this.group = group;
			this.pattern = Pattern.compile(pattern);
		}

		public int matchSpan(Spannable spannable, CharSequence source, int start, int end) {
			return 0;
		}

		public void applySpanEffect(Spannable spannable, CharSequence source, int start, int end, int blockType) {
			// nothing by default
		}

		public String reverseRule(String source) {
			return null;
		}

		public String reverseRuleContext(String source) {
			return source;
		}

		public String applyRule(String source) {
			return source;
		}

		public String applyRuleWithContext(String source, HashSet<String> loading, String fsIdentifier, String rootPath) {
			return source;
		}
	}
}
