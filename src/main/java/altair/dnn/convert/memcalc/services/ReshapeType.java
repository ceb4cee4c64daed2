package altair.dnn.convert.memcalc.services;

/**
 * Reshape variants; code that uses name() or valueOf() depends on these exact spellings.
 */
public enum ReshapeType {
    GENERIC,
    SQUEEZE,
    UNSQUEEZE,
    SQUEEZE_UNSQUEEZE,
    UNITE_DIMS, // reshape dimensions only if in all the resources affected by this reshape they are united
    SPLIT_DIMS, // reshape dimensions only if in all the resources affected by this reshape they are split
    COPY,
}
