package com.norsarix.util;

import com.norsarix.common.Utility;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class EmailAddressUtils {
    /**
     * Don't allow addresses without domains
     */
    public static final int POLICY_REQUIRE_DOMAINS = 0x01;

    /**
     * Allow "localhost" as a domain (used together with "POLICY_REQUIRE_DOMAINS")
     */
    public static final int POLICY_ALLOW_LOCALHOST = 0x02;

    /**
     * A zero-length array has no elements to change, so one instance can be shared.
     */
    public static final InternetAddress[] EMPTY_INTERNET_ADDRESS_ARRAY =
            new InternetAddress[0];

    /**
     * The tests compare this exact text.
     */
    private static final String ERR_MISSING_DOMAIN =
            "Per policy, addresses must include valid domains";


    public static InternetAddress[] genAddresses(String saddr,
                                                 boolean removeDuplicates) throws AddressException
    {
        return genAddresses(saddr, removeDuplicates, null);
    }

    /**
     * This method generates an array of valid email address from a given String. If
     * the value passed in is neither a valid email address or a recognizable
     * group of email addresses, then an exception is thrown.
     *
     * @param saddr the address string
     * @param removeDuplicates
     * @param extraAddresses addresses to remove from the first list
     * @return
     * @throws javax.mail.internet.AddressException
     */
    public static InternetAddress[] genAddresses(String saddr,
                                                 boolean removeDuplicates, InternetAddress[] extraAddresses) throws AddressException
    {
        InternetAddress addresses[] = null;
        InternetAddress returnedAddresses[] = null;
        int addrIndex = 0;

        // this checks for null, so it's gotta go before searching for a '@' sign
        if (saddr == null)
            return (null);

        try {
            addresses = InternetAddress.parse(saddr, false);
        } catch (AddressException e) {
            addresses = InternetAddress.parse(saddr.replace(';', ','), false);
        }

        // if we don't have any return null
        if (!Utility.hasContents(addresses))
            return (null);

        String fullAddress = null;
        ArrayList addrList = new ArrayList(addresses.length);

        for (; addrIndex < addresses.length; addrIndex++) {
            boolean good = false;
            String oldAddress = null;
            InternetAddress newAddress = null;

            // while we haven't found a good address and we haven't run out of addresses
            while (!good && addrIndex < addresses.length) {
                // toString() includes any personal name, so the '@' check below runs on the full
                // display form, not the bare address.
                fullAddress = addresses[addrIndex].toString();
                if (StringConversion.hasContents(fullAddress)) {
                    // Make sure the full address has something before and after the @
                    int startOfAddress = fullAddress.indexOf('@');
                    if (0 >= startOfAddress || startOfAddress >= fullAddress.length() - 3) {
                        // something's wrong. something before and after the @ (like x@y.org) is the qualification for a valid email
                        good = false;
                    } else {
                        // found a good one
                        good = true;
                        // Make a good InternetAddress from it - with a name
                        if (StringConversion.hasContents(oldAddress))
                            try {
                                newAddress = new InternetAddress(fullAddress, oldAddress);
                            } catch (UnsupportedEncodingException e) {
                                //It shall not get here
                            }
                        else
                            newAddress = addresses[addrIndex];
                        // The break leaves addrIndex on the accepted entry, and the outer for then
                        // steps past it.
                        break;
                    }
                } else
                    good = false;

                // entries without an address are collected as the personal name of the next one
                if (null == oldAddress)
                    oldAddress = fullAddress;
                else
                    oldAddress += (' ' + fullAddress);
                // Each rejected entry is consumed here, so a run of name-only entries is absorbed
                // together. If the list ends inside such a run, good stays false, and the
                // exception names the last entry examined.
                addrIndex++;
            }
            // if addrIndex got past the end of things, were in real trouble here
            if (!good) {
                throw new AddressException("Invalid address or address list (" + fullAddress + "). " +
                        "Make sure that all names are associated with an address " +
                        "(e.g., text followed by an @ sign and domain name.)");
            }

            // if we have a space in our email address, then out with the name, in with rfc822 <>
            fullAddress = newAddress.getAddress();
            // An address part containing a space is rebuilt as "personal <last word>", discarding
            // everything before the last space. The personal name here comes from the parsed entry
            // itself, not from collected name-only entries.
            int index = fullAddress.lastIndexOf(' ');
            if (-1 != index) {
                StringBuffer newEmail = new StringBuffer(64);

                //set the user name if we have one
                String personal = addresses[addrIndex].getPersonal();
                if (StringConversion.hasContents(personal))
                    newEmail.append(personal).append(' ');

                // only the text after the last space is used as the address
                newEmail.append('<').append(fullAddress.substring(index + 1)).append('>');
                newAddress = new InternetAddress(newEmail.toString());
            }
            // hang onto it
            addrList.add(newAddress);
        }

        // we should have AN email address, it may even be good.
        returnedAddresses = (InternetAddress[]) addrList.toArray(new InternetAddress[addrList.size()]);
        // extraAddresses take effect only when duplicates are removed.
        if (removeDuplicates) {
            returnedAddresses = removeDuplicates(returnedAddresses, extraAddresses);
        }

        return returnedAddresses;
    }

    /**
     * Keeps the first occurrence of each address, in the original order, and also drops anything
     * equal to an entry of extraAddresses. InternetAddress.equals compares only the address part,
     * ignoring case, so entries that differ only in personal name count as duplicates. Null input
     * gives null. The result may be an empty array.
     */
    public static InternetAddress[] removeDuplicates(InternetAddress[] addresses, InternetAddress[] extraAddresses) {
        if (addresses == null)
            return null;

        List uniqueList = new ArrayList(addresses.length);
        Set used = new HashSet(addresses.length + (extraAddresses == null ? 0 : extraAddresses.length));

        if (extraAddresses != null)
            for (int i = 0; i < extraAddresses.length; i++)
                used.add(extraAddresses[i]);

        for (int i = 0; i < addresses.length; i++) {
            if (!used.contains(addresses[i])) {
                used.add(addresses[i]);
                uniqueList.add(addresses[i]);
            }
        }

        InternetAddress array[] = new InternetAddress[uniqueList.size()];
        return (InternetAddress[]) uniqueList.toArray(array);
    }

    /**
     * Returns false for a null address or a null array. Matching uses InternetAddress.equals, so
     * personal names are ignored.
     */
    public static boolean isAddressInArray(InternetAddress address, InternetAddress[] addressArray) {
        boolean isInArray = false;
        if (address == null || addressArray == null)
            return false;
        for (int i = 0; i < addressArray.length; i++)
            if (address.equals(addressArray[i]))
                return true;

        return false;
    }

    /**
     * Checks a domain to see if it matches domains from a configured list.
     * The provided domain can be either a plain string or include wildcards
     * such as "*.mydomain.com". The wildcard matches subdomains. For instance,
     * "*.mydomain.com" also matches "abc.efg.mydomain.com".
     *
     * @param domain The domain to check the address for. E.g., "example.com"
     * @param domains An array of domains to check against. E.g., {"example.com", "*.example.org"}
     * @return true if the domain is a match, otherwise false
     */
    public static boolean checkDomain(String domain, String[] domains) {
        boolean domainMatch = false;

        // This sort of case happens pretty often. We'll bail early if this is the case.
        if (null == domains || 0 == domains.length)
            return true;

        // The caller's array is trimmed and lowercased in place, and callers see the change.
        // Entries must be non-null and non-empty after trimming, because charAt(0) is read below.
        // domain must be non-null.
        for (int i = 0; i < domains.length; i++)
            domains[i] = domains[i].trim().toLowerCase();
        domain = domain.toLowerCase();

        // The loop stops at the first entry that matches.
        for (int i = 0; !domainMatch && i < domains.length; i++) {
            String workingDomain;
            // "*" alone matches any domain. "*.x.org" matches "a.x.org" and "a.b.x.org", and also
            // "x.org" itself through the '.' prefix check. "*x.org" without the dot is a plain
            // suffix test, so it also matches "abx.org".
            if (domains[i].charAt(0) == '*') {
                if (domains[i].length() == 1) {
                    domainMatch = true;
                } else {
                    workingDomain = domains[i].substring(1);
                    if (domains[i].charAt(1) == '.') {
                        domainMatch = domain.endsWith(workingDomain) || (('.' + domain).equals(workingDomain));
                    }
                    else {
                        domainMatch = domain.endsWith(workingDomain);
                    }
                }
            }
            else {
                // Without a leading '*', the match is exact on the lowercased strings.
                domainMatch = (domains[i].equals(domain));
            }
        }

        return domainMatch;
    }

    /**
     * Iterates through a list of addresses and checks them against a
     * configured list of domains to see if there is a match.
     *
     * @param addrs An array of addresses. E.g., {"user@example.com"}
     * @param domains An array of domains
     * @param matchAny Return when the first match is found (if true) or
     *                 only if every address matches (if false)
     * @return true if the domain is a match, otherwise false
     */
    public static boolean checkDomains(InternetAddress[] addrs, String[] domains, boolean matchAny) {
        // An empty address list or an empty domain list counts as a match.
        if (null == addrs || 0 == addrs.length ||
                null == domains || 0 == domains.length)
            return true;

        for (int i = 0; i < addrs.length; i++) {
            String temp = addrs[i].getAddress();
            // The domain is the text after the first '@'. An address without '@' is checked as a
            // whole, because indexOf returns -1 and substring(0) is the full string.
            String domain = temp.substring(temp.indexOf('@') + 1);

            boolean domainMatch = checkDomain(domain, domains);

            // When matchAny is true, the method returns true at the first match. When it is false,
            // the method returns false at the first miss.
            if (domainMatch == matchAny)
                return domainMatch;
        }

        // Running out of addresses means no match for matchAny, or every address matched
        // otherwise.
        return !matchAny;
    }

    ////////////////////////////////////////////////////////////////////////////
    // BEGIN CANONICAL FORM ALGORITHMS

    /**
     * Parses the address list as per the given policy, removing duplicates, and
     * returns the bare addresses (without personal names) separated by commas.
     *
     * @param addressList the address list given as a single string
     * @param policy the policy to use when parsing
     * @return the canonical form, or null if the list is empty
     */
    public static String toCanonicalForm(String addressList, int policy) throws AddressException {
        if (StringConversion.hasContents(addressList))
            return toCanonicalForm(parseAddresses(addressList, true, policy));
        else
            return null;
    }

    /**
     * Returns the bare addresses (without personal names) separated by commas.
     *
     * @param addresses an array of addresses
     * @return the canonical form, or null if there are no addresses
     */
    public static String toCanonicalForm(InternetAddress[] addresses) {
        return (toString(addresses, false));
    }

    /**
     * Parses an addresses list as per a given policy, removing duplicates, and then
     * constructs a list of addresses, including personal names, separated by a comma.
     *
     * @param addressList the address given as a single string
     * @param policy the policy to use when parsing
     * @return the address string(s), or null if the list is empty
     */
    public static String toString(String addressList, int policy) throws AddressException {
        if (StringConversion.hasContents(addressList))
            return toString(parseAddresses(addressList, true, policy), true);
        else
            return null;
    }

    /**
     * Constructs a list of addresses separated by a comma.
     *
     * @param addresses an array of addresses
     * @param usePersonal use the personal information if it exists
     * @return the address string(s), or null if there are no addresses
     */
    public static String toString(Address[] addresses, boolean usePersonal) {
        // Each element must be an InternetAddress, since the loop casts it. Null or empty input
        // gives null.
        if (!Utility.hasContents(addresses))
            return null;

        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0)
                buf.append(", ");
            buf.append(toString((InternetAddress) addresses[i], usePersonal));
        }
        return buf.toString();
    }

    public static String toString(InternetAddress addr, boolean usePersonal) {
        StringBuffer buf = new StringBuffer();
        String personal = addr.getPersonal();
        // The personal name is quoted only when it holds specials: "A B" stays bare, while "B, A"
        // becomes "\"B, A\"".
        if (usePersonal && StringConversion.hasContents(personal)) {
            buf.append(EmailAddressUtils.quote(personal))
                    .append(" <").append(addr.getAddress()).append('>');
        } else {
            buf.append(addr.getAddress());
        }
        return buf.toString();
    }

    /**
     * Generates an String array where each String contains the display
     * representation of the string
     *
     * @param addresses an array of addresses
     * @param includePersonalName - flag for adding personal name to
     *                              the address
     * @return an array of strings
     */
    public static String[] toStringArray(InternetAddress[] addresses, boolean includePersonalName) {
        String[] returnVal = null;

        if (!Utility.hasContents(addresses))
            return null;

        // Each element is formatted the same way as toString(InternetAddress, boolean).
        returnVal = new String[addresses.length];
        // Loop through the given addresses and create the display representation.
        for (int i = 0; i < addresses.length; i++) {
            StringBuffer generatedAddress = new StringBuffer();
            String address = addresses[i].getAddress();
            String personal = addresses[i].getPersonal();
            if (includePersonalName && StringConversion.hasContents(personal)) {
                generatedAddress.append(EmailAddressUtils.quote(personal))
                        .append(" <").append(address).append('>');
            } else {
                generatedAddress.append(address);
            }
            returnVal[i] = generatedAddress.toString();
        }
        return returnVal;
    }


    ////////////////////////////////////////////////////////////////////////////
    // BEGIN RFC-822 ALGORITHMS

    /**
     * rfc822-section 3.3 / folding-whitespace
     */
    private static int skipWhitespace(String input, int offset, int policy) {
        int limit = input.length();
        while (offset < limit && Character.isWhitespace(input.charAt(offset))) {
            offset++;
        }
        return offset;
    }

    /**
     * rfc822-section 3.3 / delimiters
     */
    private static int skipDelimiters(String input, int offset, int policy) throws AddressException {
        int limit = input.length();
        char c;
        // The one-element array lets parseComment report the offset where its comment ends.
        int[] boxedOffset = {0};
        while (offset < limit) {
            c = input.charAt(offset);
            if (Character.isWhitespace(c)) {
                offset++;
            } else if (c == '(') {
                boxedOffset[0] = offset;
                parseComment(input, boxedOffset, policy);
                offset = boxedOffset[0];
            } else {
                break;
            }
        }
        // Returns the first offset that is neither whitespace nor inside a comment, or the input
        // length.
        return offset;
    }

    /**
     * rfc822-section 3.3 / comment
     */
    private static String parseComment(String input, int[] boxedOffset, int policy) throws AddressException {
        int offset = boxedOffset[0];
        int start = offset;
        int level = 1;
        int limit = input.length();
        char c;

        c = input.charAt(offset);
        if (c != '(')
            throw (new AddressException("Expected comment", input, offset));
        offset++;
        for (; offset < limit && level > 0; offset++) {
            c = input.charAt(offset);
            switch (c) {
                case '(':
                    level++;
                    break;
                case ')':
                    level--;
                    break;
                case '\\':
                    offset++;
                    break;
            }
        }
        // rfc822-section 3.3 / ctext
        if (level > 0)
            throw (new AddressException("Missing ')'", input, offset));

        boxedOffset[0] = offset;

        // The comment is returned with its parentheses. level tracks nesting, and a backslash
        // skips the next character. For "(a(b)c)x" read from offset 0, the result is "(a(b)c)" and
        // the offset becomes 7, on the 'x'.
        return (input.substring(start, offset));
    }

    /**
     * rfc822-section 3.3 / atom
     */
    private static String parseAtom(String input, int[] boxedOffset, int policy) throws AddressException {
        return (parseAtom(input, boxedOffset, policy, false));
    }

    /**
     * rfc822-section 3.3 / atom
     */
    private static String parseAtom(String input, int[] boxedOffset, int policy, boolean lax) throws
            AddressException {
        char c;
        int start = boxedOffset[0];
        int limit = input.length();
        int offset = start;
        boolean quit = false;

        for (; offset < limit; offset++) {
            c = input.charAt(offset);
            // Space, control characters and DEL end an atom. A non-ASCII character ends it only
            // when not lax, so a non-ASCII letter in a local part cuts the atom short and the
            // address then fails with "Expected '@'" at that position.
            if (' ' >= c || c == 0x7F)
                break;

            if (!lax && c > 0x7F) {
                break;
            }

            // rfc822-section 3.3 / special 2.3 / CRLF
            switch (c) {
                case '(':
                case ')':
                case ',':
                case ';':
                case ':':
                case '\\':
                case '"':
                // '.' is special, so "a.b" is read as two atoms, which callers join around the
                // dot.
                case '.':
                case '[':
                case ']':
                case '@':
                case '<':
                case '>':
                    quit = true; // get me outta here!
            }
            // we're outta here ...
            if (quit)
                break;
        }

        // ideally, the above loop should have advanced <offset>
        if (offset == start)
            throw (new AddressException("Expected atom", input, offset));

        boxedOffset[0] = offset;
        return (input.substring(start, offset));
    }

    /**
     * rfc822-section 3.3 / word
     */
    private static String parseWord(String input, int[] boxedOffset, int policy) throws AddressException {
        return (parseWord(input, boxedOffset, policy, false));
    }

    /**
     * rfc822-section 3.3 / word
     */
    private static String parseWord(String input, int[] boxedOffset, int policy, boolean lax) throws
            AddressException {
        char c;

        // The caller must make sure the offset is inside the input.
        c = input.charAt(boxedOffset[0]);
        if (c == '"')
            return (parseQuotedString(input, boxedOffset, policy));
        else
            return (parseAtom(input, boxedOffset, policy, lax));
    }

    /**
     * rfc822-section 3.3 / quoted-string
     */
    private static String parseQuotedString(String input, int[] boxedOffset, int policy) throws AddressException {
        int offset = boxedOffset[0];
        int limit = input.length();
        StringBuffer buf = new StringBuffer();
        char c;
        boolean quit;

        quit = false;
        c = input.charAt(offset);
        if (c != '"')
            throw (new AddressException("Expected quoted string", input, offset));
        offset++;
        for (; offset < limit && !quit; offset++) {
            c = input.charAt(offset);
            switch (c) {
                case '\\':
                    // A backslash takes the next character literally, even a quote. A backslash at
                    // the very end throws.
                    offset++;
                    if (offset < limit)
                        c = input.charAt(offset);
                    else
                        throw (new AddressException("Illegal trailing '\\'", input, offset));
                    break;

                case '"':
                    quit = true;
                    continue;
            }
            buf.append(c);
        }
        if (!quit)
            throw (new AddressException("Missing '\"'", input, offset));

        boxedOffset[0] = offset;
        // The result drops the surrounding quotes and the escaping backslashes, so "\"a\\\"b\""
        // gives a"b. The offset ends one past the closing quote, because the for update still runs
        // after continue.
        return (buf.toString());
    }

    /**
     * rfc822-section 3.3 / route-addr
     */
    private static String parseRouteAddr(String input, int[] boxedOffset, int policy) throws AddressException {
        int limit = input.length();
        String routeAddr = "";

        if (input.charAt(boxedOffset[0]) != '<')
            throw (new AddressException("Expected route-addr", input, boxedOffset[0]));

        // Whitespace and comments are allowed right after '<' and before '>'.
        boxedOffset[0] = skipDelimiters(input, boxedOffset[0] + 1, policy);
        if (boxedOffset[0] >= limit)
            throw (new AddressException("Expected addr-spec", input, limit));

        if (input.charAt(boxedOffset[0]) == '@') {
            routeAddr = parseRoute(input, boxedOffset, policy);
            boxedOffset[0] = skipDelimiters(input, boxedOffset[0], policy);
        }

        routeAddr += parseAddrSpec(input, boxedOffset, policy);
        boxedOffset[0] = skipDelimiters(input, boxedOffset[0], policy);

        if (boxedOffset[0] >= limit || input.charAt(boxedOffset[0]) != '>')
            throw (new AddressException("Missing '>'", input, boxedOffset[0]));
        boxedOffset[0] += 1;

        return (routeAddr);
    }

    /**
     * rfc822-section 3.3 / route
     */
    private static String parseRoute(String input, int[] boxedOffset, int policy) throws AddressException {
        int limit = input.length();
        StringBuffer buf = new StringBuffer();

        if (input.charAt(boxedOffset[0]) != '@')
            throw (new AddressException("Expected route", input, boxedOffset[0]));

        // Each hop is '@' followed by a domain, with no separator between hops. The route ends at
        // ':', which is included in the result: "<@h1@h2:u@d>" yields "@h1@h2:". Any other
        // character fails with "Expected ':'", for example a space after the last hop.
        while (boxedOffset[0] < limit) {
            if (input.charAt(boxedOffset[0]) == '@') {
                boxedOffset[0] = skipDelimiters(input, boxedOffset[0] + 1, policy);
                buf.append('@').append(parseDomain(input, boxedOffset, policy));
            } else if (input.charAt(boxedOffset[0]) == ':') {
                boxedOffset[0] += 1;
                buf.append(':');
                break;
            } else
                throw (new AddressException("Expected ':'", input, boxedOffset[0]));
        }

        return (buf.toString());
    }

    /**
     * rfc822-section 3.3 / domain
     */
    private static String parseDomain(String input, int[] boxedOffset, int policy) throws AddressException {
        int limit = input.length();
        // domAdded becomes true once a '.' follows the first label, so it marks a domain with more
        // than one label. With POLICY_REQUIRE_DOMAINS a single label is rejected. The exception is
        // "localhost" in any letter case, allowed when POLICY_ALLOW_LOCALHOST is also set; that
        // flag alone changes nothing. With both flags, "x@localhost" passes and "x@host" fails at
        // offset 6.
        boolean domAdded = false;
        StringBuffer buf = new StringBuffer();

        if (boxedOffset[0] >= limit)
            throw (new AddressException("Expected domain", input, boxedOffset[0]));

        buf.append(parseSubDomain(input, boxedOffset, policy));
        // Comments and whitespace between labels and dots are dropped from the result, so "corp.
        // (x) example" yields "corp.example".
        boxedOffset[0] = skipDelimiters(input, boxedOffset[0], policy);

        while (boxedOffset[0] < limit && input.charAt(boxedOffset[0]) == '.') {
            buf.append('.');
            boxedOffset[0] = skipDelimiters(input, boxedOffset[0] + 1, policy);
            buf.append(parseSubDomain(input, boxedOffset, policy));
            boxedOffset[0] = skipDelimiters(input, boxedOffset[0], policy);
            domAdded = true;
        }

        // invalidate local=user@localhost address
        if (!domAdded && (policy & POLICY_REQUIRE_DOMAINS) != 0 &&
                ((policy & POLICY_ALLOW_LOCALHOST) == 0 || !buf.toString().equalsIgnoreCase("localhost")))
            throw (new AddressException(ERR_MISSING_DOMAIN, input, boxedOffset[0]));

        return (buf. toString());
    }

    /**
     * rfc822-section 3.3 / sub-domain
     */
    private static String parseSubDomain(String input, int[] boxedOffset, int policy) throws AddressException {
        String subDomain;

        // make sure we have something here ...
        if (boxedOffset[0] >= input.length())
            throw (new AddressException("Expected sub-domain", input, boxedOffset[0]));

        if (input.charAt(boxedOffset[0]) == '[')
            subDomain = parseDomainLiteral(input, boxedOffset, policy);
        else {
            subDomain = parseAtom(input, boxedOffset, policy);
            // Underscores are rejected only in atom labels; a domain literal may contain them. The
            // error position is -1, which the tests expect.
            if(subDomain.contains("_"))
                throw (new AddressException("Domain contains illegal character", input, -1));
        }

        return (subDomain);
    }

    /**
     * rfc822-section 3.3 / domain-literal
     */
    private static String parseDomainLiteral(String input, int[] boxedOffset, int policy) throws AddressException {
        int offset = boxedOffset[0];
        int start = offset;
        int limit = input.length();
        char c;
        StringBuffer buf = new StringBuffer();

        c = input.charAt(offset);
        if (c != '[')
            throw (new AddressException("Expected domain literal", input, offset));

        boolean quit = false;
        offset++;
        for (; offset < limit && !quit; offset++) {
            c = input.charAt(offset);
            switch (c) {
                case '[':
                    // this one's not a delimiter
                    throw (new AddressException("Illegal '[' inside domain-literal", input, offset));

                case '\\':
                    offset++;
                    break;

                case ']':
                    quit = true;
                    break;
            }
        }
        // After the loop, offset is one past the ']' if one was found, or at least the input
        // length if not.
        if (!quit)
            throw (new AddressException("Missing ']'", input, offset));

        boxedOffset[0] = offset;
        // The literal is returned with its brackets and backslash escapes kept as written, so
        // "[\\[x\\]]" stays as is. A backslash skips the next character, so an escaped bracket
        // neither opens nor closes the literal.
        return input.substring(start, offset);
    }

    /**
     * rfc822-section 3.3 / addr-spec
     */
    private static String parseAddrSpec(String input, int[] boxedOffset, int policy) throws AddressException {
        StringBuffer buf = new StringBuffer();

        if (boxedOffset[0] >= input.length())
            throw (new AddressException("Expected addr-spec", input, boxedOffset[0]));

        buf.append(parseLocalPart(input, boxedOffset, policy));
        boxedOffset[0] = skipDelimiters(input, boxedOffset[0], policy);

        if (boxedOffset[0] < input.length() && input.charAt(boxedOffset[0]) == '@') {
            buf.append('@');
            boxedOffset[0] = skipDelimiters(input, boxedOffset[0] + 1, policy);
            buf.append(parseDomain(input, boxedOffset, policy));
        } else
            throw (new AddressException("Expected '@'", input, boxedOffset[0]));

        // return the local user made of concatenated words
        return (buf.toString());
    }

    /**
     * rfc822-section 3.3 / local-part
     */
    private static String parseLocalPart(String input, int[] boxedOffset, int policy) throws AddressException {
        int limit = input.length();
        StringBuffer buf = new StringBuffer();

        buf.append(parseWord(input, boxedOffset, policy));
        boxedOffset[0] = skipDelimiters(input, boxedOffset[0], policy);

        // Whitespace and comments around the dots are dropped, so "a . (c) b" gives "a.b".
        while (boxedOffset[0] < limit && input.charAt(boxedOffset[0]) == '.') {
            buf.append('.');
            boxedOffset[0] = skipDelimiters(input, boxedOffset[0] + 1, policy);
            buf.append(parseWord(input, boxedOffset, policy));
            boxedOffset[0] = skipDelimiters(input, boxedOffset[0], policy);
        }

        // The words were stripped of their quotes and joined with dots, so the whole local part is
        // re-quoted here when it holds specials or spaces. "\"a b\"@host" keeps the local part
        // "\"a b\"", while "a.b" stays bare.
        return (quote(buf.toString(), true));
    }

    /**
     * rfc822-section 3.3 / group with terminating semicolon
     */
    private static String parseGroup(String phrase, String input, int[] boxedOffset, int policy) throws AddressException {
        char c;
        int limit = input.length();
        // The group name is quoted only if it holds specials, so "Team" stays bare.
        StringBuffer buf = new StringBuffer(quote(phrase));
        List members = new ArrayList();

        c = input.charAt(boxedOffset[0]);
        if (c != ':')
            throw (new AddressException("Expected ':'", input, boxedOffset[0]));
        buf.append(": ");
        boxedOffset[0]++;

        // keep going 'til we hit the terminating semicolon ...
        boolean goOn = true;
        while (goOn) {
            boxedOffset[0] = skipDelimiters(input, boxedOffset[0], policy);
            if (boxedOffset[0] >= limit)
                throw (new AddressException("Expected ';'", input, boxedOffset[0]));

            c = input.charAt(boxedOffset[0]);

            switch (c) {
                case ':':
                    throw (new AddressException("Illegal ':' inside group", input, boxedOffset[0]));

                case ';':
                    buf.append(StringConversion.join(members, ", ")).append(';');
                    goOn = false;
                    break;

                case ',':
                    boxedOffset[0]++;
                    break;

                default:
                    // Each member is parsed as a full address and kept in its
                    // InternetAddress.toString() form, so a member's personal name is retained.
                    members.add(parseAddress(input, boxedOffset, policy).toString());
                    break;
            }
        }

        return (buf.toString());
    }

    /**
     * rfc822-section 3.3 / address
     */
    private static InternetAddress parseAddress(String input, int[] boxedOffset, int policy) throws AddressException {
        int limit = input.length();
        char c;
        boolean quit;
        String nonSpecialWord = "";
        String addr = null;
        InternetAddress iaddr;
        StringBuffer buf = new StringBuffer();
        int savedLastPos;
        int startPos;

        // Leading whitespace and comments are skipped here, so startPos and savedLastPos point at
        // the first real character.
        boxedOffset[0] = skipDelimiters(input, boxedOffset[0], policy);
        savedLastPos = boxedOffset[0];
        startPos = savedLastPos;

        // collect all middle initials and nicknames. parseWord() returns them
        // as one string. Otherwise, either a legal email address will be returned
        // or each word will be concatenated ...

        quit = false;
        // nonSpecialWord holds the last word read that has not been placed yet. buf holds the
        // earlier words, joined by single spaces, which will form the personal name.
        while (!quit && boxedOffset[0] < limit) {
            c = input.charAt(boxedOffset[0]);
            switch (c) {
                case '<':
                    // addr-spec is this
                    if (nonSpecialWord.length() > 0) {
                        if (buf.length() > 0)
                            buf.append(' ');
                        buf.append(nonSpecialWord);
                        nonSpecialWord = "";
                    }
                    addr = parseRouteAddr(input, boxedOffset, policy);
                    quit = true;
                    break;

                case '@':
                case '.':
                    // addr-spec could be this, but it could just be a group ...
                    boxedOffset[0] = savedLastPos;
                    nonSpecialWord = "";
                    try {
                        addr = parseAddrSpec(input, boxedOffset, policy);
                        quit = true;
                    } catch (AddressException aex) {
                        // Retry from the start of the address with the lax parser, which
                        // handles names followed by a route-addr whose words were split
                        // apart by whitespace.
                        boxedOffset[0] = startPos;
                        iaddr = parseAddressLax(input, boxedOffset, policy);
                        if (iaddr != null)
                            return (iaddr);
                        else
                            // if all else fails, re-throw the original exception ...
                            throw (aex);
                    }
                    break;

                case ':':
                    // then addr-spec is some kind of group
                    if (nonSpecialWord.length() > 0) {
                        if (buf.length() > 0)
                            buf.append(' ');
                        buf.append(nonSpecialWord);
                        nonSpecialWord = "";
                    }
                    // The words collected so far become the group name. parseGroup returns with
                    // the offset still on the closing ';'.
                    addr = parseGroup(buf.toString(), input, boxedOffset, policy);
                    buf.setLength(0);
                    quit = true;
                    break;

                case ')':
                case '[':
                case ']':
                case '>':
                case '\\':
                    throw (new AddressException("Unexpected '" + c + '\'', input, boxedOffset[0]));

                case ',':
                case ';':
                    // Two or more words before a separator cannot be a bare local name, so "first
                    // second, x" fails here at the ','. With a single word and no '@', that word
                    // is taken as a domainless address, which POLICY_REQUIRE_DOMAINS forbids. The
                    // offset stays on the separator for the caller.
                    if (buf.length() > 0) {
                        throw (new AddressException("Unexpected '" + c + '\'', input, boxedOffset[0]));
                    } else {
                        if ((policy & POLICY_REQUIRE_DOMAINS) != 0)
                            throw (new AddressException(ERR_MISSING_DOMAIN, input, boxedOffset[0]));
                        // The word is used as is. Only the end-of-input path below passes a lone
                        // word through quote().
                        addr = nonSpecialWord;
                        quit = true;
                        nonSpecialWord = "";
                    }
                    break;

                default:
                    // Marks where this word starts, so a following '@' or '.' can rewind to it and
                    // an error about a stray word can point at it.
                    savedLastPos = boxedOffset[0];
                    if (nonSpecialWord.length() > 0) {
                        if (buf.length() > 0)
                            buf.append(' ');
                        buf.append(nonSpecialWord);
                    }
                    // Lax mode accepts non-ASCII letters, so personal names in other scripts are
                    // read as words. An addr-spec or route-addr is still parsed strictly.
                    nonSpecialWord = parseWord(input, boxedOffset, policy, true);
                    break;
            }

            // whitespace and comments between words are not significant
            boxedOffset[0] = skipDelimiters(input, boxedOffset[0], policy);
        }

        // a single word without a domain is taken as the address itself
        if (nonSpecialWord.length() > 0) {
            // Several words with no address fail at the start of the last word. For "first second"
            // that is position 6.
            if (buf.length() > 0)
                throw (new AddressException("Unexpected word", input, savedLastPos));
            else {
                if ((policy & POLICY_REQUIRE_DOMAINS) != 0)
                    throw (new AddressException(ERR_MISSING_DOMAIN, input, savedLastPos));
                addr = EmailAddressUtils.quote(nonSpecialWord);
            }
        }

        iaddr = new InternetAddress();
        try {
            // With the "UTF-8" charset, a non-ASCII personal name is stored in encoded-word form,
            // and an ASCII name is kept unchanged.
            if (buf.length() > 0)
                iaddr.setPersonal(buf.toString(), "UTF-8");
        } catch (UnsupportedEncodingException unEEx) {
            //It shalt not get here
        }
        iaddr.setAddress(removeApostrophes(addr));

        return (iaddr);
    }

    /**
     * Fallback for "phrase <route-addr>" when the phrase contains dots. Words and dots go into the
     * personal name until a '<' is reached. Any other special character, a missing '<', or any
     * parse error yields null instead of an exception, so the caller can rethrow its own error.
     */
    private static InternetAddress parseAddressLax(String input, int[] boxedOffset, int policy) {
        int limit = input.length();
        char c;
        String addr = null;
        InternetAddress iaddr;
        boolean addSpace = false;
        StringBuffer buf = new StringBuffer();

        int savedLastPos;

        try {
            boxedOffset[0] = skipDelimiters(input, boxedOffset[0], policy);
            savedLastPos = boxedOffset[0];

            boolean quit = false;
            while (boxedOffset[0] < limit && !quit) {
                c = input.charAt(boxedOffset[0]);

                switch (c) {
                    case '<':
                        addr = parseRouteAddr(input, boxedOffset, policy);
                        quit = true;
                        break;
                    // characters that rule out a lax parse of the address
                    case '(':
                    case ')':
                    case '[':
                    case ']':
                    case ',':
                    case ';':
                    case '\\':
                    case '"':
                    case '>':
                    case '@':
                    case ':':
                    case '\n':
                        return (null);

                    // special chars/words that are pretty much OK
                    case '.':
                        if (addSpace)
                            buf.append(' ');
                        buf.append('.');
                        boxedOffset[0]++;
                        break;

                    default:
                        if (addSpace)
                            buf.append(' ');

                        buf.append(parseWord(input, boxedOffset, policy, true));
                        break;
                }

                savedLastPos = boxedOffset[0];
                boxedOffset[0] = skipDelimiters(input, savedLastPos, policy);
                // A space is added before the next token only if whitespace or a comment was
                // skipped. So "M." stays joined, while "M. Last" keeps its space.
                addSpace = savedLastPos != boxedOffset[0];
            }

            // Reaching the end of the input without a '<' means no address was found.
            if (addr == null)
                return null;

            iaddr = new InternetAddress();
            try {
                if (buf.length() > 0)
                    iaddr.setPersonal(buf.toString(), "UTF-8");
            } catch (UnsupportedEncodingException unEEx) {
                //It shalt not get here
            }
            iaddr.setAddress(removeApostrophes(addr));
        } catch (Exception ex) {
            return null;
        }

        return (iaddr);
    }

    /**
     * rfc822-section 3.3 / address - parses one address. Throws an exception
     * if more text follows address.
     *
     * @param input the input string
     * @param policy the policy to use when parsing
     * @return the parsed address
     * @throws AddressException On error
     */
    public static InternetAddress parseAddress(String input, int policy) throws AddressException {
        int[] offset = {0};

        InternetAddress addr = EmailAddressUtils.parseAddress(input, offset, policy);
        if (offset[0] < input.length()) {
            throw new AddressException("Address contains more than one email");
        }

        return addr;
    }

    /**
     * rfc822-section 3.3 / mailbox-list
     */
    public static InternetAddress[] parseAddresses(String input, int policy) throws AddressException {
        return parseAddresses(input, false, policy);
    }

    /**
     * rfc822-section 3.3 / mailbox-list
     */
    public static InternetAddress[] parseAddresses(String input, boolean removeDuplicates, int policy) throws AddressException {
        char c;

        // Null or blank input gives null, not an empty array.
        if (!StringConversion.hasContents(input))
            return null;

        int limit = input.length();
        int[] offset = {0};
        Collection addrs;

        if (removeDuplicates) {
            addrs = new LinkedHashSet();
        } else {
            addrs = new ArrayList();
        }

        // skip the delimiters
        offset[0] = skipDelimiters(input, offset[0], policy);

        while (offset[0] < limit) {
            c = input.charAt(offset[0]);
            switch (c) {
                case ',':
                case ';':
                    // try to ignore redundant delimiters
                    offset[0]++;
                    break;
                default:
                    InternetAddress iaddr = parseAddress(input, offset, policy);
                    addrs.add(iaddr);
                    break;
            }
            // this position will now always be a non-whitespace char or past the end of the string
            offset[0] = skipDelimiters(input, offset[0], policy);
        }

        return (InternetAddress[]) addrs.toArray(new InternetAddress[addrs.size()]);
    }


    //
    // only works with a mailbox-list, not an address-list
    //
    public static boolean isGroup(InternetAddress addr) {
        // addr must be non-null.
        String address = addr.getAddress();
        int[] offset = {0};

        try {
            // Reads words up to the ':' and then requires a well-formed group through the ';'. Any
            // failure gives false, including running off the end with no ':'. Policy 0 is used, so
            // domainless members are accepted. Text after the ';' is not checked.
            while (address.charAt(offset[0]) != ':') {
                parseWord(address, offset, 0);
                offset[0] = skipDelimiters(address, offset[0], 0);
            }
            parseGroup("", address, offset, 0);
        } catch (Exception e) {
            return false;
        }

        return true;
    }


    /**
     * Returns a quoted string if the email address contains invalid characters.
     * Determining validity is left to the <code>EmailAddressUtils</code> parser,
     * so any address that contains characters suspected of invalidity is quoted.<br><br>
     * All \n, ", and \ characters are escaped, all important RFC-822 separator characters
     * that aren't <code>-._~</code> are quoted.
     *
     * @param addr the address to quote
     * @return the string, either quoted or verbatim as is
     */
    public static String quote(String addr) {
        return quote(addr, false);
    }

    /**
     * Returns a quoted string if the email address contains invalid characters.
     * Determining validity is left to the <code>EmailAddressUtils</code> parser,
     * so any address that contains characters suspected of invalidity is quoted.<br><br>
     * All \n, ", and \ characters are escaped, all important RFC-822 separator characters
     * that aren't <code>-._~</code> are quoted. If <code>quoteSpaces</code> is true,
     * then spaces are also quoted.
     *
     * @param addr the address to quote
     * @return the string, either quoted or verbatim as is
     */
    public static String quote(String addr, boolean quoteSpaces) {
        boolean good;
        char c;
        // addr must be non-null. An empty string comes back empty. '.' is not treated as special,
        // so "Mr. X" stays unquoted.
        StringBuffer buf = new StringBuffer(addr.length());

        good = true;
        for (int i = 0; i < addr.length(); i++) {
            c = addr.charAt(i);
            // The cases rely on fall-through. '\n', '"' and '\\' get a backslash, then fall into
            // the specials, which mark the string for quoting, then into default, which appends
            // the character. A break anywhere in that chain would lose either the character or the
            // quoting. The ' ' case sits after default but is still matched by its label. Example:
            // the input a"b comes back as "a\"b", including the outer quotes.
            switch (c) {
                // RFC-822 escapes
                case '\n':
                case '"':
                case '\\':
                    buf.append('\\');
                    // fall to next case ...

                    // RFC-822 special characters
                case '(':
                case ')':
                case '<':
                case '>':
                case '@':
                case ',':
                case ';':
                case ':':
                case ']':
                case '[':
                    good = false;
                    // fall to the "else" below ...

                default:
                    buf.append(c);
                    break;

                case ' ':
                    buf.append(c);
                    // Spaces are kept in both modes. They force quoting only when quoteSpaces is
                    // set, which parseLocalPart does.
                    if (quoteSpaces)
                        good = false;
                    break;
            }
        }

        // quote the resulting string if oddities found
        if (!good)
            return ('"' + buf.append('"').toString());
        else
            return (buf.toString());
    }

    private static String removeApostrophes(String token) {
        String unquotedToken = token;
        if (token != null) {
            // Quotes are stripped only when both ends are single quotes and something lies between
            // them. "'x'" becomes "x"; "''" and "'a" are unchanged. Null is returned as is.
            if (token.length() > 2 && token.charAt(0) == '\'' &&
                    token.charAt(token.length() - 1) == '\'') {
                unquotedToken = token.substring(1, token.length() - 1);
            }
        }
        return unquotedToken;
    }



    // UNIT TEST CODE -------------------------------------------------------------------------------

    private static int runTests() {
        Object[] tests = null;
        Object[] multipleTests = null;
        Object[] policyTests = null;

        try {
            // Entries come in pairs: an input string, then the expected InternetAddress or
            // AddressException. Results are compared by their string forms.
            tests = new Object[] {
                    "jharper", new InternetAddress("jharper"),
                    "jharper@corp.example",
                    new InternetAddress("jharper@corp.example"),
                    "jonathan.harper@corp.example",
                    new InternetAddress("jonathan.harper@corp.example"),
                    "jonathan.harper@domino.corp.example",
                    new InternetAddress("jonathan.harper@domino.corp.example"),
                    "Jonathan Harper <jharper@corp.example>",
                    new InternetAddress("Jonathan Harper <jharper@corp.example>"),
                    "\"Harper, Jonathan\" <jharper@corp.example>",
                    new InternetAddress("\"Harper, Jonathan\" <jharper@corp.example>"),
                    "\":sysmail\"@Some-Group.Some-Org",
                    new InternetAddress("\":sysmail\"@Some-Group.Some-Org"),
                    "\"~!@#$%^&*()\\\"':;/?.>,< specials\"@test.com",
                    new InternetAddress("\"~!@#$%^&*()\\\"':;/?.>,< specials\"@test.com"),
                    "\"Extraneous \\quoting\" <test@test.com>",
                    new InternetAddress("Extraneous quoting <test@test.com>"),
                    " jonathan .\tharper @ (Work)corp. example",
                    new InternetAddress("jonathan.harper@corp.example"),
                    "\"Testing:\"(quote test)quoting <jharper@corp.example>",
                    new InternetAddress("\"Testing: quoting\" <jharper@corp.example>"),
                    "\"Testing \\\"quotes\\\"\" <test@test.com>",
                    new InternetAddress("\"Testing \\\"quotes\\\"\" <test@test.com>"),
                    "Muhammed.(I am the greatest) Ali @(the)Vegas.WBA",
                    new InternetAddress("Muhammed.Ali@Vegas.WBA"),
                    "john@(Testing comments (and nested comments))doe.com",
                    new InternetAddress("john@doe.com"),
                    "My Group: jharper@corp.example, jonathan.harper@corp.example;",
                    new InternetAddress("My Group: jharper@corp.example, jonathan.harper@corp.example;"),
                    ":noname@group, someone@some.place;",
                    new InternetAddress(": noname@group, someone@some.place;"),
                    // Empty groups
                    "Empty Group :;",
                    new InternetAddress("Empty Group: ;"),
                    ":;",
                    new InternetAddress(": ;"),
                    // Domain-literals
                    "test@[domain-literal]",
                    new InternetAddress("test@[domain-literal]"),
                    "test@sub1.[test(domain)literal].sub2",
                    new InternetAddress("test@sub1.[test(domain)literal].sub2"),
                    "test@[literal1].[\\[literal2\\]]",
                    new InternetAddress("test@[literal1].[\\[literal2\\]]"),

                    "<jharper@corp.example>",
                    new InternetAddress("<jharper@corp.example>"),
                    "<@host:test@test.com>",
                    new InternetAddress("<@host:test@test.com>"),
                    "<@host1@host2@host3:john@doe.com>",
                    new InternetAddress("<@host1@host2@host3:john@doe.com>"),

                    // test correct parsing of wrong domain address
                    "myeh@bad_domain.com",
                    new AddressException("Domain contains illegal character", "myeh@bad_domain.com", -1),

                    // RFC-822 examples
                    "Alfred Neuman <Neuman@BBN-TENEXA>",
                    new InternetAddress("Alfred Neuman <Neuman@BBN-TENEXA>"),
                    "Alfred E. Neuman <Neuman@BBN-TENEXA>",
                    new InternetAddress("Alfred E. Neuman <Neuman@BBN-TENEXA>"),
                    "W.E.B. Du Bois <W.E.B.Du.Bois@naacp.org>",
                    new InternetAddress("W.E.B. Du Bois <W.E.B.Du.Bois@naacp.org>"),
                    "Neuman@BBN-TENEXA",
                    new InternetAddress("Neuman@BBN-TENEXA"),
                    "\"George, Ted\" <Shared@Group.Arpanet>",
                    new InternetAddress("\"George, Ted\" <Shared@Group.Arpanet>"),
                    "Wilt . (the Stilt) Chamberlain@NBA.US",
                    new InternetAddress("Wilt.Chamberlain@NBA.US"),
                    "Gourmets:  Pompous Person <WhoZiWhatZit@Cordon-Bleu>,\r\n\tChilds@WGBH.Boston, Galloping.Gourmet@ ANT.Down-Under (Australian National Television),\r\n\tCheapie@Discount-Liquors;",
                    new InternetAddress("Gourmets: Pompous Person <WhoZiWhatZit@Cordon-Bleu>, Childs@WGBH.Boston, Galloping.Gourmet@ANT.Down-Under, Cheapie@Discount-Liquors;"),
                    "\"Sam Irving\"@Other-Host",
                    new InternetAddress("\"Sam Irving\"@Other-Host"),
                    "/main/davis/people/standard@Other-Host",
                    new InternetAddress("/main/davis/people/standard@Other-Host"),

                    "\"Andr\u00e9s Vega\" <andresvega@sample.example>",
                    new InternetAddress("=?UTF-8?Q?Andr=C3=A9s_Vega?= <andresvega@sample.example>"),

                    // TEST FAILURES
                    "@corp.example",
                    new AddressException("Expected atom", "@corp.example", 0),

                    "<",
                    new AddressException("Expected addr-spec", "<", 1),

                    "<test",
                    new AddressException("Expected '@'", "<test", 5),

                    "<test@",
                    new AddressException("Expected domain", "<test@", 6),

                    "<test@domain",
                    new AddressException("Missing '>'", "<test@domain", 12),

                    "<test@domain.",
                    new AddressException("Expected sub-domain", "<test@domain.", 13),

                    "\"missing quote <test@test.com>",
                    new AddressException("Missing '\"'", "\"missing quote <test@test.com>", 30),

                    "\"Trailing slash\\",
                    new AddressException("Illegal trailing '\\'", "\"Trailing slash\\", 16),

                    // These are all cases where it looks almost right ...
                    "unquoted > <test@test.com>",
                    new AddressException("Unexpected '>'", "unquoted > <test@test.com>", 9),

                    "unquoted [ <test@test.com>",
                    new AddressException("Unexpected '['", "unquoted [ <test@test.com>", 9),

                    "unquoted ] <test@test.com>",
                    new AddressException("Unexpected ']'", "unquoted ] <test@test.com>", 9),

                    "unquoted ) <test@test.com>",
                    new AddressException("Unexpected ')'", "unquoted ) <test@test.com>", 9),

                    "unquoted \\ <test@test.com>",
                    new AddressException("Unexpected '\\'", "unquoted \\ <test@test.com>", 9),

                    "(Unmatched comments () test@test.com",
                    new AddressException("Missing ')'", "(Unmatched comments () test@test.com", 36),

                    "test@[bad[lit]",
                    new AddressException("Illegal '[' inside domain-literal", "test@[bad[lit]", 9),

                    "test@[missing",
                    new AddressException("Missing ']'", "test@[missing", 13),

                    "Unclosed group: test@test.com ",
                    new AddressException("Expected ';'", "Unclosed group: test@test.com ", 30),

                    "Illegal group: test@test.com, :sysmail@test.com;",
                    new AddressException("Illegal ':' inside group", "Illegal group: test@test.com, :sysmail@test.com;", 30),

                    "<@unfinished@route test@test.com>",
                    new AddressException("Expected ':'", "<@unfinished@route test@test.com>", 19),

                    // several words without an address
                    "jonathan harper",
                    new AddressException("Unexpected word", "jonathan harper", 9),

                    "jonathan harper, test",
                    new AddressException("Unexpected ','", "jonathan harper, test", 15),

                    "andr\ufffdsvega@sample.example",
                    new AddressException("Expected '@'", "andr\ufffdsvega@sample.example", 4),

                    // These pass through unmolested, such that another tokenizing routine might actually
                    // find something in them, such as a label, for instance
                    "jonathan",
                    new InternetAddress("jonathan"),

                    // personal name without angle brackets
                    "Jonathan Harper jharper@corp.example",
                    new InternetAddress("Jonathan Harper <jharper@corp.example>"),

                    "\"jharper@corp.example\"",
                    new InternetAddress("\"jharper@corp.example\""),

                    // Japanese personal names are encoded in UTF-8
                    "\"\u3088\u3046\u3053\u305d\" japanese@corp.example",
                    new InternetAddress("=?UTF-8?B?44KI44GG44GT44Gd?= <japanese@corp.example>"),
                    "\u3088\u3046\u3053\u305d japanese@corp.example",
                    new InternetAddress("=?UTF-8?B?44KI44GG44GT44Gd?= <japanese@corp.example>"),

                    // Single quotes
                    "'single.quotes@test.com'",
                    new InternetAddress("single.quotes@test.com"),

                    "'single.quotes@test.com",
                    new InternetAddress("'single.quotes@test.com"),

                    "'single.quotes'@test.com",
                    new InternetAddress("'single.quotes'@test.com"),
                    
                    "\"Mr. Foo Bar\" <foobar@corp.example>",
                    new InternetAddress("\"Mr. Foo Bar\" <foobar@corp.example>"),

            };

            // Pairs of input string and expected array. In one case three inputs yield two
            // addresses, because the third repeats an earlier address under another name.
            multipleTests = new Object[] {
                    "jharper@corp.example",
                    new InternetAddress[]{
                            new InternetAddress("jharper@corp.example")},
                    "test1@test.com, test2@test.com",
                    new InternetAddress[]{
                            new InternetAddress("test1@test.com"),
                            new InternetAddress("test2@test.com")},
                    "test1@test.com; test2@test.com",
                    new InternetAddress[]{
                            new InternetAddress("test1@test.com"),
                            new InternetAddress("test2@test.com")},
                    "test1@test.com test2@test.com",
                    new InternetAddress[]{
                            new InternetAddress("test1@test.com"),
                            new InternetAddress("test2@test.com")},
                    "test1@test.com ; test2@test.com , ,",
                    new InternetAddress[]{
                            new InternetAddress("test1@test.com"),
                            new InternetAddress("test2@test.com")},
                    "personal name test1@test.com, personal name test2@test.com",
                    new InternetAddress[]{
                            new InternetAddress("personal name <test1@test.com>"),
                            new InternetAddress("personal name <test2@test.com>")},
                    "personal name test1@test.com personal name test2@test.com",
                    new InternetAddress[]{
                            new InternetAddress("personal name <test1@test.com>"),
                            new InternetAddress("personal name <test2@test.com>")},
                    "personal name test1@test.com," +
                            " personal name test2@test.com," +
                            " nickname test1@test.com",
                    new InternetAddress[]{
                            new InternetAddress("personal name <test1@test.com>"),
                            new InternetAddress("personal name <test2@test.com>")},
                    "Alfred E. Neuman <Neuman@BBN-TENEXA>, Sam.Irving@Other-Host",
                    new InternetAddress[]{
                            new InternetAddress("Alfred E. Neuman <Neuman@BBN-TENEXA>"),
                            new InternetAddress("Sam.Irving@Other-Host")},

            };

            // Triples: input, expected result, and the policy flags to parse with.
            policyTests = new Object[] {
                    "jharper",
                    new AddressException("Per policy, addresses must include valid domains", "jharper", 0),
                    new Integer(POLICY_REQUIRE_DOMAINS),

                    "jharper@localhost",
                    new AddressException("Per policy, addresses must include valid domains", "jharper@localhost", 17),
                    new Integer(POLICY_REQUIRE_DOMAINS),

                    "address@domain.com",
                    new InternetAddress("address@domain.com"),
                    new Integer(POLICY_REQUIRE_DOMAINS),

                    "\"address@domain.com\"",
                    new AddressException("Per policy, addresses must include valid domains", "\"address@domain.com\"", 0),
                    new Integer(POLICY_REQUIRE_DOMAINS),

                    "postmaster@localhost",
                    new InternetAddress("postmaster@localhost"),
                    new Integer(POLICY_ALLOW_LOCALHOST | POLICY_REQUIRE_DOMAINS),

                    "postmaster@domain",
                    new AddressException("Per policy, addresses must include valid domains", "postmaster@domain", 17),
                    new Integer(POLICY_ALLOW_LOCALHOST | POLICY_REQUIRE_DOMAINS),
            };
        } catch (AddressException aex) {
            // oops, your test data contains an error!
            System.err.println(aex);
        }

        int errs = 0;
        // Entries come in pairs, so the number of cases is half the array length.
        int l = tests.length / 2;
        String in;
        Object expObj;
        Object gotObj;
        int[] offset = {0};
        int policy;

        for (int i = 0; i < l; i++) {
            in = (String) tests[i * 2];
            expObj = tests[i * 2 + 1];
            System.out.println("Starting test 1." + i + ": " + in);

            offset[0] = 0;
            try {
                // The offset-based parser is called directly, so groups and trailing text are not
                // subject to the single-address check.
                gotObj = parseAddress(in, offset, 0);
            } catch (Exception ex) {
                gotObj = ex;
            }

            if (!compareObjects(expObj, gotObj)) {
                printObject("1." + i, "got", gotObj);
                printObject("1." + i, "expected", expObj);
                // report failure
                errs++;
            }
        }

        l = multipleTests.length / 2;
        for (int i = 0; i < l; i++) {
            in = (String) multipleTests[i * 2];
            expObj = multipleTests[i * 2 + 1];
            System.out.println("Starting test 2." + i + ": " + in);
            try {
                gotObj = parseAddresses(in, true, 0);
            } catch (Exception ex) {
                gotObj = ex;
            }

            if (!compareObjects(expObj, gotObj)) {
                printObject("2." + i, "got", gotObj);
                printObject("2." + i, "expected", expObj);
                // report failure
                errs++;
            }
        }

        // single test for multiple addresses to see that the correct
        //  error is returned
        try {
            System.out.println("Starting test 3.0");
            parseAddress("email1@domain.com, email2@domain.com", 0);
            // Reaching this line means no exception was thrown, which counts as a failure.
            printObject("3.0", "expected", new AddressException("Address contains more than one email"));
            errs++;
        } catch (AddressException aex) {
            // success!
        }

        l = policyTests.length / 3;
        for (int i = 0; i < l; i++) {
            in = (String) policyTests[i * 3];
            expObj = policyTests[i * 3 + 1];
            policy = ((Integer) policyTests[i * 3 + 2]).intValue();
            System.out.println("Starting test 4." + i + ": " + in);
            try {
                gotObj = parseAddress(in, policy);
            } catch (Exception ex) {
                gotObj = ex;
            }

            if (!compareObjects(expObj, gotObj)) {
                printObject("4." + i, "got", gotObj);
                printObject("4." + i, "expected", expObj);
                // report failure
                errs++;
            }
        }

        return (errs);
    }

    private static void printObject(String testNum, String name, Object obj) {
        System.err.println(testNum + ": " + name + ":");
        if (obj instanceof AddressException) {
            System.err.println(obj);
        } else if ((obj != null) && !((obj instanceof Throwable))) {
            if (obj.getClass().isArray()) {
                // Arrays are printed only by identity and length.
                System.err.println("\"" + obj + "\" (" + ((Object[]) obj).length + " length array)");
            } else {
                System.err.println("\"" + obj + "\" (" + obj.getClass().getName() + ")");
            }
        } else {
            System.err.println(obj);
        }
    }

    private static boolean compareObjects(Object exp, Object got) {
        // sanity check
        if (exp == null) {
            return (got == null);
        } else if (got == null) {
            return (false);
        } else if (exp.getClass() != got.getClass()) {
            return (false);
        } else if (exp.getClass().isArray()) {
            return (compareArrays((Object[]) exp, (Object[]) got));
        }

        // specialized comparisons; only the string forms decide the result
        if (exp instanceof InternetAddress) {
            compareInternetAddresses((InternetAddress) exp, (InternetAddress) got);
        }

        if (exp instanceof AddressException) {
            compareAddressExceptions((AddressException) exp, (AddressException) got);
        }

        return exp.toString().equals(got.toString());
    }

    private static boolean compareArrays(Object[] exp, Object[] got) {
        boolean ok = true;

        if (exp.length != got.length) {
            ok = false;
        } else {
            for (int i = 0, l = exp.length; i < l; i++) {
                if (!compareObjects(exp[i], got[i])) {
                    // all !ok
                    ok = false;
                    // auto-exit
                    break;
                }
            }
        }

        return (ok);
    }

    private static boolean compareInternetAddresses(InternetAddress exp, InternetAddress got) {
        return (compareObjects(exp.getPersonal(), got.getPersonal()) &&
                compareObjects(exp.getAddress(), got.getAddress()));
    }

    private static boolean compareAddressExceptions(AddressException exp, AddressException got) {
        return (compareObjects(exp.getMessage(), got.getMessage()) &&
                (exp.getPos() == got.getPos()));
    }

    public static void main(String[] args) {
        // Prints how many test cases failed.
        System.out.println(runTests() + " errors");
    }


}
