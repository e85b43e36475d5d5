package unnamed;

import java.io.Serializable;

/** A recommended app, stored as an array by UserManager.saveRecommendedApps. */
public class RecommendedApp implements Serializable {
}
