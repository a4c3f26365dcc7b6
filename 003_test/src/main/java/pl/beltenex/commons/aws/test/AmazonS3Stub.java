/*
 * Stands in for the S3 client by keeping objects in two tables from the shared AwsCloud state,
 * both keyed by bucket name and then object key. One table holds metadata and the other holds the
 * object body, read fully into a String. The put methods write both tables. getObject and
 * getObjectMetadata each read one table and throw a 404 AmazonS3Exception on a miss, and the
 * delete methods remove from both. Buckets are never created or checked; a bucket is just a row of
 * the tables.
 */
package pl.beltenex.commons.aws.test;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AbstractAmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsResult;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.common.collect.Table;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

class AmazonS3Stub extends AbstractAmazonS3 {

    private final AwsCloud awsCloud;

    public AmazonS3Stub(AwsCloud awsCloud) {
        this.awsCloud = awsCloud;
    }

    @Override
    public ObjectMetadata getObjectMetadata(String bucketName, String key) throws AmazonClientException {
        // A miss gives null from the table; it is turned into a 404, the status S3 uses for a
        // missing key.
        ObjectMetadata objectMetadata = metadatas().get(bucketName, key);
        if (objectMetadata == null) {
            AmazonS3Exception s3Exception = new AmazonS3Exception("KeyNotFound");
            s3Exception.setStatusCode(404);
            throw s3Exception;
        }
        return objectMetadata;
    }

    @Override
    public PutObjectResult putObject(String bucketName, String key, InputStream input,
            ObjectMetadata metadata) throws AmazonClientException {
        // A null argument is stored as an empty ObjectMetadata so getObjectMetadata finds the key
        // after any put, while the result below carries the argument as given, which may be null.
        metadatas().put(bucketName, key, metadata != null ? metadata : new ObjectMetadata());

        PutObjectResult result = new PutObjectResult();
        result.setMetadata(metadata);

        // Reads the whole stream into memory without closing it; IOUtils.toString without a
        // charset decodes with the platform default.
        String content = getString(input);
        contents().put(bucketName, key, content);

        return result;
    }

    @Override
    public void deleteObject(String bucketName, String key) throws AmazonClientException {
        // Both tables must hold the key; a key present in only one is reported as missing and left
        // in place. This exception has no status code set, unlike the 404s of the read methods.
        if (metadatas().contains(bucketName, key) && contents().contains(bucketName, key)) {
            metadatas().remove(bucketName, key);
            contents().remove(bucketName, key);
        } else {
            throw new AmazonS3Exception("ObjectDoesNotExist");
        }
    }

    @Override
    public PutObjectResult putObject(PutObjectRequest putObjectRequest) {
        metadatas().put(putObjectRequest.getBucketName(), putObjectRequest.getKey(),
                putObjectRequest.getMetadata() != null ? putObjectRequest.getMetadata() : new ObjectMetadata());

        // An existing file wins over the stream; with neither, the key is stored with an empty
        // body, so a later getObject returns an empty stream rather than a 404.
        String content = "";
        if (putObjectRequest.getFile() != null && putObjectRequest.getFile().exists()) {
            content = getString(putObjectRequest);
        } else if (putObjectRequest.getInputStream() != null) {
            content = getString(putObjectRequest.getInputStream());
        }

        contents().put(putObjectRequest.getBucketName(), putObjectRequest.getKey(), content);

        PutObjectResult result = new PutObjectResult();
        result.setMetadata(putObjectRequest.getMetadata());

        return result;
    }

    @Override
    public S3Object getObject(GetObjectRequest getObjectRequest) {
        // Only the content table is checked, and the returned object carries just the content,
        // with no bucket, key or metadata set.
        String content = contents().get(getObjectRequest.getBucketName(), getObjectRequest.getKey());
        if (content == null) {
            AmazonS3Exception s3Exception = new AmazonS3Exception("KeyNotFound");
            s3Exception.setStatusCode(404);
            throw s3Exception;
        }
        S3Object s3Object = new S3Object();
        s3Object.setObjectContent(IOUtils.toInputStream(content));
        return s3Object;
    }

    public ObjectListing listObjects(String bucketName, String prefix) throws AmazonClientException {

        // Table.row gives an empty map for a bucket with no keys, so an unknown bucket lists
        // nothing; with keys "a/1", "a/2" and "b/1" and prefix "a/", the listing holds "a/1" and
        // "a/2".
        Map<String, String> keysInBucket = contents().row(bucketName);
        List<String> keysWithPrefix = keysInBucket.entrySet().stream()
                .map(Map.Entry::getKey)
                .filter(key -> key.startsWith(prefix))
                .collect(Collectors.toList());

        return prepareObjectListingWithKeys(bucketName, keysWithPrefix);
    }

    public DeleteObjectsResult deleteObjects(DeleteObjectsRequest deleteObjectsRequest) throws AmazonClientException {
        String bucketName = deleteObjectsRequest.getBucketName();
        List<String> keys = deleteObjectsRequest.getKeys().stream()
                .map(DeleteObjectsRequest.KeyVersion::getKey)
                .collect(Collectors.toList());

        // Keys are deleted one at a time, so a missing key throws at that point and keys handled
        // before it stay deleted.
        keys.forEach(key -> deleteObject(bucketName, key));

        // The result reports no deleted objects even when every key was removed.
        return new DeleteObjectsResult(Collections.emptyList());
    }

    private Table<String, String, String> contents() {
        return awsCloud.s3().state().objectContents;
    }

    private Table<String, String, ObjectMetadata> metadatas() {
        return awsCloud.s3().state().metadatas;
    }

    /**
     * Wraps the checked IOException in an unchecked one so the overridden S3 methods keep their
     * signatures.
     */
    private static String getString(InputStream input) {
        try {
            return IOUtils.toString(input);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static String getString(PutObjectRequest putObjectRequest) {
        try {
            return FileUtils.readFileToString(putObjectRequest.getFile());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Summaries are added to the list from getObjectSummaries and carry only bucket and key; size,
     * ETag and dates stay unset, and the listing is not marked truncated.
     */
    private static ObjectListing prepareObjectListingWithKeys(String bucket, Collection<String> keys) {
        ObjectListing listing = new ObjectListing();
        List<S3ObjectSummary> objectSummaries = listing.getObjectSummaries();

        keys.forEach(key -> objectSummaries.add(objectSummary(bucket, key)));

        return listing;
    }

    private static S3ObjectSummary objectSummary(String bucket, String key) {
        S3ObjectSummary s3ObjectSummary = new S3ObjectSummary();
        s3ObjectSummary.setBucketName(bucket);
        s3ObjectSummary.setKey(key);
        return s3ObjectSummary;
    }
}
