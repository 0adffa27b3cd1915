// Stand-in for the AWS Kinesis stream the analytics records go to: takes the records the Kinesis
// recorder stand-in posts to /kinesis/<stream>, prints each as "kinesis <stream> <record>" and keeps them.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KinesisHandler implements HttpHandler {
    /** Every record received, as "<stream> <record>", for tests. */
    public static final List<String> records = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String stream = exchange.getRequestURI().getPath().substring("/kinesis/".length());
        String record = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        records.add(stream + " " + record);
        System.out.println("kinesis " + stream + " " + record);
        // Empty 200, where Kinesis PutRecord returns a shard id and sequence number.
        StandInServer.respond(exchange, 200, new byte[0]);
    }
}
