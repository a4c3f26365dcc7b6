/*
 * Unit tests for Route53Operations, which the tests show translating the module's record-set,
 * health-check and hosted-zone types into AWS SDK Route 53 calls. Each test stubs a Mockito mock
 * of the client and calls one operation. It then either captures the request for field-by-field
 * assertions or verifies an expected request through the SDK model's equals. Record-set changes
 * are expected to go out as a single batched request whose changes keep input order. Health-check
 * creation is expected to be followed by a tagging call that uses the id returned by creation.
 */
package pl.beltenex.commons.aws.cqrs.operations;

import com.amazonaws.services.route53.AmazonRoute53;
import com.amazonaws.services.route53.model.AliasTarget;
import com.amazonaws.services.route53.model.Change;
import com.amazonaws.services.route53.model.ChangeInfo;
import com.amazonaws.services.route53.model.ChangeResourceRecordSetsRequest;
import com.amazonaws.services.route53.model.ChangeResourceRecordSetsResult;
import com.amazonaws.services.route53.model.ChangeTagsForResourceRequest;
import com.amazonaws.services.route53.model.CreateHealthCheckRequest;
import com.amazonaws.services.route53.model.CreateHealthCheckResult;
import com.amazonaws.services.route53.model.DeleteHostedZoneRequest;
import com.amazonaws.services.route53.model.DeleteHostedZoneResult;
import com.amazonaws.services.route53.model.HealthCheck;
import com.amazonaws.services.route53.model.HealthCheckConfig;
import com.amazonaws.services.route53.model.HealthCheckType;
import com.amazonaws.services.route53.model.ResourceRecord;
import com.amazonaws.services.route53.model.ResourceRecordSet;
import com.amazonaws.services.route53.model.Tag;
import com.amazonaws.services.route53.model.TagResourceType;
import com.amazonaws.services.route53.model.UpdateHealthCheckRequest;
import com.amazonaws.services.route53.model.UpdateHealthCheckResult;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

import pl.beltenex.commons.aws.cqrs.model.route53.AwsAliasTarget;
import pl.beltenex.commons.aws.cqrs.model.route53.AwsChangeInfo;
import pl.beltenex.commons.aws.cqrs.model.route53.AwsHealthCheck;
import pl.beltenex.commons.aws.cqrs.model.route53.AwsRecordSet;
import pl.beltenex.commons.aws.cqrs.model.route53.AwsResourceRecord;
import pl.beltenex.commons.aws.cqrs.model.route53.AwsUpdateHealthCheckRequest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class Route53OperationsTest {


    /**
     * Class under test; rebuilt before each test around a fresh mock.
     */
    private Route53Operations operations;
    private AmazonRoute53 route53;

    /**
     * A fresh mock for each test, so interaction counts such as the single-call check below start
     * from zero.
     */
    @Before
    public void setUp() {
        route53 = mock(AmazonRoute53.class);
        operations = new Route53Operations(route53);
    }

    /**
     * The three record sets cover different shapes: plain records with a health check, a
     * multi-value answer without one, and an alias target with no resource records.
     */
    @Test
    public void shouldUpsertChanges() {
        //given
        AwsRecordSet recordSet1 = new AwsRecordSet.Builder()
                .withName("name1")
                .withRegion("region1")
                .withResourceRecords(Arrays.asList(new AwsResourceRecord("value1"), new AwsResourceRecord("value2")))
                .withSetIdentifier("identifier1")
                .withHealthCheckId("healthCheckId")
                .withTtl(13L)
                .withType("A")
                .build();
        // No health check id here, and multiValueAnswer is set, to show the flag is carried over
        // for each record set on its own.
        AwsRecordSet recordSet2 = new AwsRecordSet.Builder()
                .withName("name2")
                .withRegion("region2")
                .withResourceRecords(Collections.singletonList(new AwsResourceRecord("value3")))
                .withSetIdentifier("identifier2")
                .withMultiValueAnswer(true)
                .withTtl(24L)
                .withType("NX")
                .build();
        // Alias-based set: it has an alias target and no resource records, so the mapping has to
        // cope with an absent record list.
        AwsRecordSet recordSet3 = new AwsRecordSet.Builder()
                .withName("name3")
                .withRegion("region3")
                .withAliasTarget(new AwsAliasTarget("hostedZoneId", "someAliasTarget", true))
                .withSetIdentifier("identifier3")
                .withTtl(35L)
                .withType("A")
                .build();
        // The stub returns a result with an empty ChangeInfo so any mapping of the response has an
        // object to read; with no stub the mock would return null.
        when(route53.changeResourceRecordSets(any()))
                .thenReturn(new ChangeResourceRecordSetsResult().withChangeInfo(new ChangeInfo()));

        //when
        operations.upsertChanges("zoneId", Arrays.asList(recordSet1, recordSet2, recordSet3));

        //then
        ArgumentCaptor<ChangeResourceRecordSetsRequest> captor = ArgumentCaptor.forClass(ChangeResourceRecordSetsRequest.class);
        // verify defaults to exactly one call, and the captor then holds that one request; the
        // size check restates that all three sets went out in a single batch rather than one call
        // each.
        verify(route53).changeResourceRecordSets(captor.capture());
        assertThat(captor.getAllValues()).hasSize(1);

        ChangeResourceRecordSetsRequest request = captor.getAllValues().get(0);
        assertThat(request.getHostedZoneId()).isEqualTo("zoneId");
        // Changes are read by index below, so this also relies on the batch keeping the input
        // order of the three record sets.
        assertThat(request.getChangeBatch().getChanges()).hasSize(3);

        //first change-record set
        Change ch1 = request.getChangeBatch().getChanges().get(0);
        // The action is compared in the SDK's string form.
        assertThat(ch1.getAction()).isEqualTo("UPSERT");
        ResourceRecordSet chrs1 = ch1.getResourceRecordSet();
        assertThat(chrs1.getName()).isEqualTo("name1");
        assertThat(chrs1.getRegion()).isEqualTo("region1");
        assertThat(chrs1.getSetIdentifier()).isEqualTo("identifier1");
        assertThat(chrs1.getTTL()).isEqualTo(13L);
        assertThat(chrs1.getType()).isEqualTo("A");
        assertThat(chrs1.getHealthCheckId()).isEqualTo("healthCheckId");
        // containsExactly checks both the values and their order, so the record list must be
        // copied in sequence.
        assertThat(chrs1.getResourceRecords().stream().map(ResourceRecord::getValue)).containsExactly("value1", "value2");

        //second change-record set
        Change ch2 = request.getChangeBatch().getChanges().get(1);
        assertThat(ch2.getAction()).isEqualTo("UPSERT");
        ResourceRecordSet chrs2 = ch2.getResourceRecordSet();
        assertThat(chrs2.getName()).isEqualTo("name2");
        assertThat(chrs2.getRegion()).isEqualTo("region2");
        assertThat(chrs2.getSetIdentifier()).isEqualTo("identifier2");
        assertThat(chrs2.getTTL()).isEqualTo(24L);
        assertThat(chrs2.getType()).isEqualTo("NX");
        // The flag is set only on the second builder, so this shows it reaches its own change.
        assertThat(chrs2.getMultiValueAnswer()).isTrue();
        assertThat(chrs2.getResourceRecords().stream().map(ResourceRecord::getValue)).containsExactly("value3");

        //third change-record set
        Change ch3 = request.getChangeBatch().getChanges().get(2);
        assertThat(ch3.getAction()).isEqualTo("UPSERT");
        ResourceRecordSet chrs3 = ch3.getResourceRecordSet();
        assertThat(chrs3.getName()).isEqualTo("name3");
        assertThat(chrs3.getRegion()).isEqualTo("region3");
        assertThat(chrs3.getSetIdentifier()).isEqualTo("identifier3");
        assertThat(chrs3.getTTL()).isEqualTo(35L);
        assertThat(chrs3.getType()).isEqualTo("A");
        // Compared through the SDK's AliasTarget equals against one built by the helper at the end
        // of the file, so the hosted zone id, the DNS name and the evaluate-target-health flag
        // must all match.
        assertThat(chrs3.getAliasTarget()).isEqualTo(aliasTarget("hostedZoneId", "someAliasTarget", true));
        // No resource records are expected when the set is defined by an alias target.
        assertThat(chrs3.getResourceRecords()).isEmpty();
    }

    /**
     * Same three record sets as the upsert test, without the health check and the multi-value
     * flag; only the batching and the DELETE action are asserted, not the copied fields.
     */
    @Test
    public void shouldRemoveRecordSets() {
        //given
        AwsRecordSet recordSet1 = new AwsRecordSet.Builder()
                .withName("name1")
                .withRegion("region1")
                .withResourceRecords(Arrays.asList(new AwsResourceRecord("value1"), new AwsResourceRecord("value2")))
                .withSetIdentifier("identifier1")
                .withTtl(13L)
                .withType("A")
                .build();
        AwsRecordSet recordSet2 = new AwsRecordSet.Builder()
                .withName("name2")
                .withRegion("region2")
                .withResourceRecords(Collections.singletonList(new AwsResourceRecord("value3")))
                .withSetIdentifier("identifier2")
                .withTtl(24L)
                .withType("NX")
                .build();
        AwsRecordSet recordSet3 = new AwsRecordSet.Builder()
                .withName("name3")
                .withRegion("region3")
                .withAliasTarget(new AwsAliasTarget("hostedZoneId", "someAliasTarget", true))
                .withSetIdentifier("identifier3")
                .withTtl(35L)
                .withType("A")
                .build();
        when(route53.changeResourceRecordSets(any()))
                .thenReturn(new ChangeResourceRecordSetsResult().withChangeInfo(new ChangeInfo()));

        //when
        operations.removeRecordSets("zoneId", Arrays.asList(recordSet1, recordSet2, recordSet3));

        //then
        ArgumentCaptor<ChangeResourceRecordSetsRequest> captor = ArgumentCaptor.forClass(ChangeResourceRecordSetsRequest.class);
        verify(route53).changeResourceRecordSets(captor.capture());
        // One call again: removal is also expected as a single batch of three changes.
        assertThat(captor.getAllValues()).hasSize(1);

        ChangeResourceRecordSetsRequest request = captor.getAllValues().get(0);
        assertThat(request.getHostedZoneId()).isEqualTo("zoneId");
        assertThat(request.getChangeBatch().getChanges()).hasSize(3);

        //first change-record set
        Change ch1 = request.getChangeBatch().getChanges().get(0);
        assertThat(ch1.getAction()).isEqualTo("DELETE");

        //second change-record set
        Change ch2 = request.getChangeBatch().getChanges().get(1);
        assertThat(ch2.getAction()).isEqualTo("DELETE");

        //third change-record set
        Change ch3 = request.getChangeBatch().getChanges().get(2);
        assertThat(ch3.getAction()).isEqualTo("DELETE");
    }

    /**
     * Checks that creation sends fixed HTTP settings together with the given values, and then tags
     * the new check with its name.
     */
    @Test
    public void shouldCreateHealthCheck() {
        //given
        String callerReference = UUID.randomUUID().toString();
        String healthCheckName = "healthCheckName";
        String ipAddress = "192.168.1.1";
        String path = "/path/to/check";
        // Any threshold works here; it is asserted only as passed through to the health check
        // config.
        int failureThreshold = 20;
        // Guava builds a mutable set, which is compared by equals to the regions in the expected
        // config.
        HashSet<String> regions = Sets.newHashSet("us-east-1", "eu-central-1");
        String healthCheckId = "healthCheckId";

        // The stubbed id is what the tagging call must reuse, which ties the two calls together in
        // order.
        when(route53.createHealthCheck(any()))
                .thenReturn(new CreateHealthCheckResult().withHealthCheck(new HealthCheck().withId(healthCheckId)));

        //when
        AwsHealthCheck awsHealthCheck = operations.createHttpHealthCheck(healthCheckName, ipAddress, path, callerReference, regions, failureThreshold);

        //then
        assertThat(awsHealthCheck).isEqualTo(new AwsHealthCheck(healthCheckId));
        // Port 80 and type HTTP are not arguments of createHttpHealthCheck, so the expected
        // request shows they are fixed inside the operation; the name is absent here because it is
        // applied as a tag instead.
        verify(route53).createHealthCheck(new CreateHealthCheckRequest()
                .withCallerReference(callerReference)
                .withHealthCheckConfig(
                        new HealthCheckConfig()
                                .withIPAddress(ipAddress)
                                .withPort(80)
                                .withType(HealthCheckType.HTTP)
                                .withResourcePath(path)
                                .withRegions(regions)
                                .withFailureThreshold(failureThreshold)));

        // The tag key is the literal Name and the value is the health check name; the resource id
        // comes from the create result, so tagging can only happen after creation returns.
        verify(route53).changeTagsForResource(new ChangeTagsForResourceRequest()
                .withResourceType(TagResourceType.Healthcheck)
                .withResourceId(healthCheckId)
                .withAddTags(new Tag().withKey("Name").withValue(healthCheckName)));
    }

    /**
     * Only the id and the port are set on the update request, so the verify below fails if the
     * operation adds any other field to the SDK request.
     */
    @Test
    public void shouldModifyHealthCheck() {
        //given
        String healthCheckId = "health-check-id";
        int port = 12345;

        AwsUpdateHealthCheckRequest request = new AwsUpdateHealthCheckRequest.Builder()
                .setHealthCheckId(healthCheckId)
                .setPort(port)
                .build();


        when(route53.updateHealthCheck(any())).thenReturn(
                new UpdateHealthCheckResult()
                        .withHealthCheck(new HealthCheck().withId(healthCheckId)));

        //when
        AwsHealthCheck healthCheck = operations.modifyHealthCheck(request);

        //then
        assertThat(healthCheck.getId()).isEqualTo(healthCheckId);
        verify(route53).updateHealthCheck(new UpdateHealthCheckRequest()
                .withHealthCheckId(healthCheckId)
                .withPort(port));
    }

    /**
     * Stubbed with the exact request rather than any(), so a different hosted zone id would make
     * the mock return null and the assertions fail.
     */
    @Test
    public void shouldRemoveHostedZone() {
        //given
        String hostedZoneId = "hostedZoneId";
        String operationStatus = "Deleted!";
        String operationId = "operationId";

        when(route53.deleteHostedZone(new DeleteHostedZoneRequest().withId(hostedZoneId)))
                .thenReturn(
                        new DeleteHostedZoneResult()
                                .withChangeInfo(
                                        new ChangeInfo()
                                                .withStatus(operationStatus)
                                                .withId(operationId)));

        //when
        AwsChangeInfo awsChangeInfo = operations.removeHostedZone(hostedZoneId);

        //then
        assertThat(awsChangeInfo.getId()).isEqualTo(operationId);
        assertThat(awsChangeInfo.getStatus()).isEqualTo(operationStatus);
    }

    /**
     * Builds the SDK AliasTarget expected for an AwsAliasTarget created with the same three
     * arguments: the constructor takes the zone id and the DNS name, and the health flag is set
     * afterwards.
     */
    private AliasTarget aliasTarget(String hostedZoneId, String dnsTarget, boolean evaluateTargetHealth) {
        AliasTarget aliasTarget = new AliasTarget(hostedZoneId, dnsTarget);
        aliasTarget.setEvaluateTargetHealth(evaluateTargetHealth);

        return aliasTarget;
    }
}
