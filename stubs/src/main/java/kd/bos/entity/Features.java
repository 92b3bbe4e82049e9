// Stand-in for the platform's Features: the feature flags of a dynamically built field (none are read here).
package kd.bos.entity;

public class Features {
}
