/*
 * Immutable key and value of a resource tag; create is a plain factory for the constructor.
 */
package pl.beltenex.commons.aws.cqrs.model.ec2;

public record AwsResourceTag(String key, String value) {

    public static AwsResourceTag create(String key, String value) {
        return new AwsResourceTag(key, value);
    }
}
