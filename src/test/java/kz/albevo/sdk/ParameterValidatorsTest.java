/*
 * Parses parameters whose JSON differs only in the validators array, then checks text-length,
 * number and format rules: which values pass, and which rule name a failing value reports. A
 * rule's numeric argument comes back written as a double, so lengthmin(3) is reported as
 * lengthmin(3.0).
 */
package kz.albevo.sdk;

import org.junit.Test;

import java.io.IOException;

import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.api.models.jsonparsing.JsonAPIParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Validators built from a parameter as the server sends it: a value that passes them all gives no
 * failed validator, any other value names the first rule it breaks.
 */
public class ParameterValidatorsTest {

    /**
     * Splices the argument into otherwise fixed JSON, so it must itself be a JSON array literal;
     * the other fields only make the parameter complete enough to parse.
     */
    private static Parameter parse(String validators) throws IOException {
        return JsonAPIParser.parseParameter("{\"id\": 7, \"version\": 3, \"name\": \"field\", \"label\": \"Field\","
                + " \"type\": \"string\", \"required\": true, \"validators\": " + validators + ","
                + " \"html\": {\"element\": \"input\", \"type\": \"text\", \"values\": []}}");
    }

    /**
     * Meant only for values that fail: a passing value makes validate return null, and getName on
     * it would throw NullPointerException.
     */
    private static String failedRule(Parameter parameter, String value) {
        return parameter.validate(value).getName();
    }

    @Test
    public void textLengthRules() throws IOException {
        final Parameter title = parse("[\"notempty\", \"lengthmin(3)\", \"lengthmax(10)\"]");

        assertNull(title.validate("Audi A4"));
        // Three spaces would pass lengthmin(3), so this case shows notempty treating a value of
        // only spaces as empty.
        assertEquals("notempty", failedRule(title, "   "));
        // A4 has 2 characters, fewer than the minimum of 3.
        assertEquals("lengthmin(3.0)", failedRule(title, "A4"));
        assertEquals("lengthmax(10.0)", failedRule(title, "Audi A4 Avant quattro"));
    }

    @Test
    public void numberRules() throws IOException {
        final Parameter price = parse("[\"integer\", \"unsigned\", \"numbermin(100)\", \"numbermax(1000000)\"]");

        assertNull(price.validate("2500"));
        // 25.5 is also below 100, but integer is listed first and is the rule reported.
        assertEquals("integer", failedRule(price, "25.5"));
        assertEquals("unsigned", failedRule(price, "-300"));
        assertEquals("numbermin(100.0)", failedRule(price, "99"));
        assertEquals("numbermax(1000000.0)", failedRule(price, "1000001"));
    }

    @Test
    public void formatRules() throws IOException {
        final Parameter email = parse("[\"email\"]");
        final Parameter date = parse("[\"date\"]");
        final Parameter postcode = parse("[\"regex(^[0-9]{6}$)\"]");

        assertNull(email.validate("seller@example.com"));
        assertEquals("email", failedRule(email, "seller@"));
        assertNull(date.validate("2017-05-01"));
        assertEquals("date", failedRule(date, "2017-13-01"));
        assertNull(postcode.validate("050000"));
        assertEquals("regex(^[0-9]{6}$)", failedRule(postcode, "05000"));
    }
}
