/*
 * Reads, writes and enforces a per-tenant password policy kept as one row of five integers.
 * PolicyJson.rules() and of() convert between the object and an array in one fixed order, which is
 * also the order of RULES, of the GET query's columns and of the write statements' parameters;
 * changing one order without the others pairs names and values wrongly. updatePasswordPolicy
 * merges the body onto the stored policy, or onto NONE, and picks update or insert by whether a
 * row was found. checkPassword is not a route of its own and writes its 400 itself.
 */
package com.ellefen.cloudservice.api.admin.passwordpolicy;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.admin.AdminApi;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Admin API for the password policy of a tenant (the account database's PasswordPolicy table):
 * the least length of a password and the least count of upper-case letters, lower-case letters,
 * digits and special characters (neither letters nor digits) it holds. A tenant without a policy
 * of its own has all of them 0. UsersApi checks each password it sets against the policy of the
 * user's tenant (checkPassword). Each handler writes its own error response and returns false;
 * success is signalled through complete().
 */
public class PasswordPolicyApi extends AdminApi
{
	/**
	 * Resource keys that environment.resolveName turns into the operation names recorded for the
	 * two routes.
	 */
	private static final String get_password_policy = "admin_api[password_policy_api][get_password_policy]";
	private static final String update_password_policy = "admin_api[password_policy_api][update_password_policy]";

	/**
	 * A policy; in a PUT, a rule that is not given keeps its value.
	 */
	@JsonInclude (JsonInclude.Include.NON_NULL)
	@JsonIgnoreProperties (ignoreUnknown = true)
	@JsonPropertyOrder ({ "minLength", "minUpperCase", "minLowerCase", "minDigits", "minSpecial" })
	public static class PolicyJson
	{
		// Integer rather than int lets a rule left out of a PUT body arrive as null, which is told
		// apart from an explicit 0.
		public Integer minLength;
		public Integer minUpperCase;
		public Integer minLowerCase;
		public Integer minDigits;
		public Integer minSpecial;

		// A new array on each call, so callers may overwrite its entries without changing the
		// policy it came from, including the shared NONE.
		Integer[] rules ()
		{
			return new Integer[] { minLength, minUpperCase, minLowerCase, minDigits, minSpecial };
		}

		// Needs at least five values in rules() order; fewer throw ArrayIndexOutOfBoundsException,
		// and an Integer[] passed in is used as the varargs array itself.
		static PolicyJson of (Integer... pRules)
		{
			PolicyJson policy = new PolicyJson ();
			policy.minLength = pRules[0];
			policy.minUpperCase = pRules[1];
			policy.minLowerCase = pRules[2];
			policy.minDigits = pRules[3];
			policy.minSpecial = pRules[4];
			return policy;
		}
	}

	/** The policy of a tenant that has none of its own. */
	private static final PolicyJson NONE = PolicyJson.of (0, 0, 0, 0, 0);

	/**
	 * Error messages name a rule by its index, so RULES[i] must describe rules()[i].
	 */
	private static final String[] RULES = { "minLength", "minUpperCase", "minLowerCase", "minDigits", "minSpecial" };

	public PasswordPolicyApi (Environment pEnvironment)
	{
		super (pEnvironment);
	}

	/**
	 * GET /tenants/{id}/passwordpolicy.
	 */
	public boolean getPasswordPolicy (ApiCall pCall, long pTenantId) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (get_password_policy);
		if (!tenantExists (pTenantId))
		{
			return notFound (pCall, 222207905, pTenantId);
		}
		PolicyJson policy = readPolicy (pTenantId);
		// A tenant without a row is answered with NONE, all rules 0, rather than an empty body.
		writeBody (pCall, policy != null ? policy : NONE);
		pCall.auditLog.record ("tenantId", pTenantId);
		pCall.complete ();
		return false;
	}

	/**
	 * PUT /tenants/{id}/passwordpolicy: sets the rules the body holds; answers the policy.
	 */
	public boolean updatePasswordPolicy (ApiCall pCall, long pTenantId) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (update_password_policy);
		if (!tenantExists (pTenantId))
		{
			return notFound (pCall, 222207905, pTenantId);
		}
		PolicyJson change = readBody (pCall, PolicyJson.class);
		if (change == null)
		{
			return false;
		}
		PolicyJson stored = readPolicy (pTenantId);
		Integer[] rules = (stored != null ? stored : NONE).rules ();
		Integer[] changes = change.rules ();
		for (int i = 0; i < rules.length; i++)
		{
			// The first negative rule stops the call with a 400 before anything is written; 0 is
			// allowed and disables that rule.
			if (changes[i] != null && changes[i] < 0)
			{
				handleBadRequest (pCall, 222207927, RULES[i], String.valueOf (changes[i]));
				return false;
			}
			// Rules not given keep the stored value: stored {8,1,1,1,0} with body {"minDigits":2}
			// becomes {8,1,1,2,0}.
			rules[i] = changes[i] != null ? changes[i] : rules[i];
		}
		PolicyJson update = PolicyJson.of (rules);
		run ("Set password policy", (conn, context) -> {
			// Whether a row existed comes from the read made before the merge: no row means
			// INSERT, otherwise UPDATE.
			PreparedStatement ps = conn.prepareStatement ((stored != null ? QueryType.UPDATE_PASSWORD_POLICY : QueryType.INSERT_PASSWORD_POLICY).ordinal ());
			Integer[] values = update.rules ();
			for (int i = 0; i < values.length; i++)
			{
				ps.setInt (i + 1, values[i]);
			}
			// Both statements take the five rules as parameters 1 to 5 and the tenant id as
			// parameter 6.
			ps.setLong (values.length + 1, pTenantId);
			return ps.executeUpdate ();
		});
		// The answer is the merged policy as sent to the database, not a fresh read.
		writeBody (pCall, update);
		pCall.auditLog.record ("tenantId", pTenantId);
		pCall.complete ();
		return false;
	}

	/**
	 * True when the password meets the policy of the tenant; otherwise writes a 400 naming the
	 * first rule it breaks and returns false.
	 */
	public boolean checkPassword (ApiCall pCall, long pTenantId, String pPassword) throws ServiceException
	{
		PolicyJson policy = readPolicy (pTenantId);
		if (policy == null)
		{
			// No row passes every password, the same result NONE's zero rules would give, without
			// counting characters.
			return true;
		}
		int upper = 0, lower = 0, digits = 0, special = 0;
		// Each UTF-16 char counts in at most one class: 'A' as upper, 'b' as lower, '7' as digit,
		// '!' or a space as special; a letter with no case counts in none of the four.
		for (char c : pPassword.toCharArray ())
		{
			if (Character.isUpperCase (c))
			{
				upper++;
			}
			else if (Character.isLowerCase (c))
			{
				lower++;
			}
			else if (Character.isDigit (c))
			{
				digits++;
			}
			else if (!Character.isLetter (c))
			{
				special++;
			}
		}
		// The length counts UTF-16 chars, and the five counts follow rules() order so counts[i] is
		// compared with rules[i].
		int[] counts = { pPassword.length (), upper, lower, digits, special };
		Integer[] rules = policy.rules ();
		for (int i = 0; i < rules.length; i++)
		{
			// With rules {8,1,0,1,1}, "Abcdefg1" has length 8, one upper and one digit but no
			// special char, so the 400 names minSpecial with 1.
			if (counts[i] < rules[i])
			{
				handleBadRequest (pCall, 222208188, RULES[i], String.valueOf (rules[i]));
				return false;
			}
		}
		return true;
	}

	/**
	 * Null when the tenant has no row; otherwise columns 1 to 5 are read in rules() order.
	 */
	private PolicyJson readPolicy (long pTenantId) throws ServiceException
	{
		return run ("Get password policy", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.GET_PASSWORD_POLICY.ordinal ());
			ps.setLong (1, pTenantId);
			try (ResultSet rs = ps.executeQuery ())
			{
				if (!rs.next ())
				{
					return null;
				}
				return PolicyJson.of (rs.getInt (1), rs.getInt (2), rs.getInt (3), rs.getInt (4), rs.getInt (5));
			}
		});
	}
}
