/*
 * Immutable Route 53 alias target: the hosted zone of the target, its DNS name and whether Route
 * 53 should evaluate the target's health.
 */
package pl.beltenex.commons.aws.cqrs.model.route53;

public class AwsAliasTarget {

    private final String hostedZoneId;
    private final String dnsName;
    /**
     * Primitive, so it is always true or false, never unset.
     */
    private final boolean evaluateTargetHealth;

    public AwsAliasTarget(String hostedZoneId, String dnsName, boolean evaluateTargetHealth) {
        this.hostedZoneId = hostedZoneId;
        this.dnsName = dnsName;
        this.evaluateTargetHealth = evaluateTargetHealth;
    }

    public String getHostedZoneId() {
        return hostedZoneId;
    }

    public String getDnsName() {
        return dnsName;
    }

    public boolean isEvaluateTargetHealth() {
        return evaluateTargetHealth;
    }
}
