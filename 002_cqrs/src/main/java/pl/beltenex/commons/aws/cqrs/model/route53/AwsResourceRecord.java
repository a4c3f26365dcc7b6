/*
 * Holds the value of one DNS resource record; each value becomes one SDK ResourceRecord.
 */
package pl.beltenex.commons.aws.cqrs.model.route53;

public class AwsResourceRecord {

    private final String value;

    public AwsResourceRecord(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
