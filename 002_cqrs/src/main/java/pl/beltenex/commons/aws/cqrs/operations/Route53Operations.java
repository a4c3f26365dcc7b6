/*
 * Changes Route 53 hosted zones and health checks: upserting or deleting record sets, creating and
 * tagging HTTP health checks, changing a health check's port, and deleting a hosted zone. Both
 * record set methods go through changeRecordSets, which maps each AwsRecordSet with
 * toResourceRecordSet and sends them all as one change batch. Results come back as library
 * objects: AwsChangeInfo with the change id and status, or AwsHealthCheck with the id.
 */
package pl.beltenex.commons.aws.cqrs.operations;

import com.amazonaws.services.route53.AmazonRoute53;
import com.amazonaws.services.route53.model.AliasTarget;
import com.amazonaws.services.route53.model.Change;
import com.amazonaws.services.route53.model.ChangeAction;
import com.amazonaws.services.route53.model.ChangeBatch;
import com.amazonaws.services.route53.model.ChangeInfo;
import com.amazonaws.services.route53.model.ChangeResourceRecordSetsRequest;
import com.amazonaws.services.route53.model.ChangeTagsForResourceRequest;
import com.amazonaws.services.route53.model.CreateHealthCheckRequest;
import com.amazonaws.services.route53.model.DeleteHostedZoneRequest;
import com.amazonaws.services.route53.model.HealthCheckConfig;
import com.amazonaws.services.route53.model.HealthCheckType;
import com.amazonaws.services.route53.model.ResourceRecord;
import com.amazonaws.services.route53.model.ResourceRecordSet;
import com.amazonaws.services.route53.model.Tag;
import com.amazonaws.services.route53.model.TagResourceType;
import com.amazonaws.services.route53.model.UpdateHealthCheckRequest;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import pl.beltenex.commons.aws.cqrs.model.route53.AwsAliasTarget;
import pl.beltenex.commons.aws.cqrs.model.route53.AwsChangeInfo;
import pl.beltenex.commons.aws.cqrs.model.route53.AwsHealthCheck;
import pl.beltenex.commons.aws.cqrs.model.route53.AwsRecordSet;
import pl.beltenex.commons.aws.cqrs.model.route53.AwsUpdateHealthCheckRequest;

public class Route53Operations {

    private final AmazonRoute53 route53;

    public Route53Operations(AmazonRoute53 route53) {
        this.route53 = route53;
    }

    public AwsChangeInfo upsertChanges(String zoneId, List<AwsRecordSet> recordSets) {
        // With UPSERT, Route 53 creates each record set or replaces the existing one with the same
        // name, type and set identifier.
        return changeRecordSets(zoneId, recordSets, ChangeAction.UPSERT);
    }

    public AwsChangeInfo removeRecordSets(String zoneId, List<AwsRecordSet> recordSets) {
        // With DELETE, Route 53 needs each record set's values to match the existing record set.
        return changeRecordSets(zoneId, recordSets, ChangeAction.DELETE);
    }

    public AwsHealthCheck createHttpHealthCheck(String name, String ip, String path, String callerReference,
                                                Set<String> regions, int failureThreshold) {
        // The check always probes port 80 over HTTP at the given IP and path. Route 53 uses
        // callerReference to make creation idempotent, so each new check needs a fresh one.
        String id = route53.createHealthCheck(new CreateHealthCheckRequest()
                .withCallerReference(callerReference)
                .withHealthCheckConfig(new HealthCheckConfig()
                        .withIPAddress(ip)
                        .withPort(80)
                        .withType(HealthCheckType.HTTP)
                        .withResourcePath(path)
                        .withRegions(regions)
                        .withFailureThreshold(failureThreshold)))
                .getHealthCheck().getId();
        // Tagging is a second call, so if it fails the health check still exists, just without its
        // Name tag.
        route53.changeTagsForResource(new ChangeTagsForResourceRequest()
                .withResourceType(TagResourceType.Healthcheck)
                .withResourceId(id)
                .withAddTags(new Tag().withKey("Name").withValue(name)));
        return new AwsHealthCheck(id);
    }

    public AwsHealthCheck modifyHealthCheck(AwsUpdateHealthCheckRequest request) {
        // Only the id and port are set on the request, and the id in the response becomes the
        // result.
        return new AwsHealthCheck(route53.updateHealthCheck(new UpdateHealthCheckRequest()
                .withHealthCheckId(request.getHealthCheckId())
                .withPort(request.getPort()))
                .getHealthCheck().getId());
    }

    public AwsChangeInfo removeHostedZone(String zoneId) {
        // Route 53 deletes a hosted zone only when it holds no record sets besides its default NS
        // and SOA ones.
        return toAwsChangeInfo(route53.deleteHostedZone(new DeleteHostedZoneRequest().withId(zoneId)).getChangeInfo());
    }

    private AwsChangeInfo changeRecordSets(String zoneId, List<AwsRecordSet> recordSets, ChangeAction action) {
        // All changes share one action and go in one batch, which Route 53 applies as a whole: if
        // any change fails, none is applied.
        List<Change> changes = recordSets.stream()
                .map(recordSet -> new Change(action, toResourceRecordSet(recordSet)))
                .collect(Collectors.toList());
        return toAwsChangeInfo(route53.changeResourceRecordSets(
                new ChangeResourceRecordSetsRequest(zoneId, new ChangeBatch(changes))).getChangeInfo());
    }

    /**
     * Resource records and alias target are sent only when set, since Route 53 takes one or the other.
     */
    private ResourceRecordSet toResourceRecordSet(AwsRecordSet recordSet) {
        ResourceRecordSet resourceRecordSet = new ResourceRecordSet()
                .withName(recordSet.getName())
                .withRegion(recordSet.getRegion())
                .withSetIdentifier(recordSet.getSetIdentifier())
                .withTTL(recordSet.getTtl())
                .withType(recordSet.getType())
                .withHealthCheckId(recordSet.getHealthCheckId())
                .withMultiValueAnswer(recordSet.getMultiValueAnswer());
        // A null list leaves records unset rather than sending an empty list. Each value becomes
        // one SDK record, so two addresses give two records.
        if (recordSet.getResourceRecords() != null) {
            resourceRecordSet.setResourceRecords(recordSet.getResourceRecords().stream()
                    .map(record -> new ResourceRecord(record.getValue()))
                    .collect(Collectors.toList()));
        }
        AwsAliasTarget aliasTarget = recordSet.getAliasTarget();
        if (aliasTarget != null) {
            // The alias keeps its hosted zone id, DNS name and evaluate-target-health flag.
            resourceRecordSet.setAliasTarget(new AliasTarget(aliasTarget.getHostedZoneId(), aliasTarget.getDnsName())
                    .withEvaluateTargetHealth(aliasTarget.isEvaluateTargetHealth()));
        }
        return resourceRecordSet;
    }

    private AwsChangeInfo toAwsChangeInfo(ChangeInfo changeInfo) {
        // Keeps only the id and status of the SDK change info.
        return new AwsChangeInfo(changeInfo.getId(), changeInfo.getStatus());
    }
}
