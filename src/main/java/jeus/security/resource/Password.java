/*
 * Splits a password string of the form "{ALGORITHM}value" into its algorithm and value, and can
 * join them back together; any other string keeps a null algorithm.
 */
package jeus.security.resource;

import java.io.Serializable;

/**
 * A password credential; "{ALGORITHM}value" names the algorithm of an encoded value.
 */
public class Password implements Serializable {
    private final String algorithm;
    private final String password;

    public Password(String password) {
        // "{SHA}abc" gives "SHA" and "abc"; "{abc" has no '}' and "x}y" does not start with '{',
        // so both are kept whole with no algorithm; a null argument throws NullPointerException
        // here.
        if (password.startsWith("{") && password.indexOf('}') > 0) {
            this.algorithm = password.substring(1, password.indexOf('}'));
            this.password = password.substring(password.indexOf('}') + 1);
        } else {
            this.algorithm = null;
            this.password = password;
        }
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getPassword() {
        return password;
    }

    public String getPasswordWithAlgorithm() {
        return algorithm == null ? password : "{" + algorithm + "}" + password;
    }
}
