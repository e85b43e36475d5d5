/*
 * Serializable holder for one third-party credential, keyed by tokenFrom in Account.
 */
package unnamed;

import java.io.Serializable;

public class ThirdPartyToken implements Serializable {
    public String sid;
    public String accessToken;
    public String expiresIn;
    public int    tokenFrom = -1;
    public String userName;
}
