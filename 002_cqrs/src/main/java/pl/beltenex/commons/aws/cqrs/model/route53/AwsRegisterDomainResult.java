/*
 * Holds the operation id that Route53DomainsOperations.registerDomain reads from the SDK result.
 */
package pl.beltenex.commons.aws.cqrs.model.route53;

public class AwsRegisterDomainResult {

    private final String operationId;

    public AwsRegisterDomainResult(String operationId) {
        this.operationId = operationId;
    }

    public String getOperationId() {
        return operationId;
    }
}
