/*
 * Immutable id and status text of a Route 53 change, both stored as given without parsing.
 */
package pl.beltenex.commons.aws.cqrs.model.route53;

public class AwsChangeInfo {

    private final String id;
    private final String status;

    public AwsChangeInfo(String id, String status) {
        this.id = id;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }
}
