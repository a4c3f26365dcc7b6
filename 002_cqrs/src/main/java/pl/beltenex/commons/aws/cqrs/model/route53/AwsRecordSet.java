/*
 * Carries one Route 53 record set: its name, type, routing fields, and either resource records or
 * an alias target. The nested Builder fills a single instance field by field.
 * Route53Operations.toResourceRecordSet later copies each getter's value onto the SDK record set.
 */
package pl.beltenex.commons.aws.cqrs.model.route53;

import java.util.List;

public class AwsRecordSet {

    private String name;
    private String region;
    private String setIdentifier;
    private Long ttl;
    private String type;
    private String healthCheckId;
    private Boolean multiValueAnswer;
    private List<AwsResourceRecord> resourceRecords;
    /**
     * Every field stays null until its builder method is called, and the mapping passes each null
     * through unchanged.
     */
    private AwsAliasTarget aliasTarget;

    public String getName() {
        return name;
    }

    public String getRegion() {
        return region;
    }

    public String getSetIdentifier() {
        return setIdentifier;
    }

    public Long getTtl() {
        return ttl;
    }

    public String getType() {
        return type;
    }

    public String getHealthCheckId() {
        return healthCheckId;
    }

    public Boolean getMultiValueAnswer() {
        return multiValueAnswer;
    }

    public List<AwsResourceRecord> getResourceRecords() {
        return resourceRecords;
    }

    public AwsAliasTarget getAliasTarget() {
        return aliasTarget;
    }

    public static class Builder {

        /**
         * build returns this same instance rather than a copy, so a builder call made after build
         * changes the record set already handed out.
         */
        private final AwsRecordSet recordSet = new AwsRecordSet();

        public Builder withName(String name) {
            recordSet.name = name;
            return this;
        }

        public Builder withRegion(String region) {
            recordSet.region = region;
            return this;
        }

        public Builder withSetIdentifier(String setIdentifier) {
            recordSet.setIdentifier = setIdentifier;
            return this;
        }

        public Builder withTtl(Long ttl) {
            recordSet.ttl = ttl;
            return this;
        }

        public Builder withType(String type) {
            recordSet.type = type;
            return this;
        }

        public Builder withHealthCheckId(String healthCheckId) {
            recordSet.healthCheckId = healthCheckId;
            return this;
        }

        public Builder withMultiValueAnswer(Boolean multiValueAnswer) {
            recordSet.multiValueAnswer = multiValueAnswer;
            return this;
        }

        /**
         * The list is stored as given, without copying. Leaving it null means toResourceRecordSet
         * sets no records at all, which is what an alias record needs.
         */
        public Builder withResourceRecords(List<AwsResourceRecord> resourceRecords) {
            recordSet.resourceRecords = resourceRecords;
            return this;
        }

        /**
         * Set this or resource records; toResourceRecordSet sends whichever one is non-null.
         */
        public Builder withAliasTarget(AwsAliasTarget aliasTarget) {
            recordSet.aliasTarget = aliasTarget;
            return this;
        }

        public AwsRecordSet build() {
            return recordSet;
        }
    }
}
