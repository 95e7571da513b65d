/*
 * HTTP client for a remote connector REST service that handles settings, version reports, log
 * messages, a sync lock and queued instructions. Each public operation builds a URI with
 * eesyUriBuilder, which always adds the domain and key query parameters, then hands it to a
 * private verb helper. Each request opens its own HttpClient, through a proxy when one is
 * configured, and closes it afterwards. The sync flow is acquireLock, then waitingInstructions,
 * then deliverResponse for each executed instruction, then releaseLock. GET bodies are read only
 * for 2xx replies, and all other verbs discard the response.
 */
package com.allezo.b2;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.plugin.PlugInManagerFactory;

import com.allezo.b2.genericSynchronizer.Instruction;
import com.allezo.b2.genericSynchronizer.JsonFuncs;
import com.allezo.b2.genericSynchronizer.instruction.ExecuteQueryInstruction;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class EesyInstanceClient {

    /**
     * Sent as the "domain" query parameter on every request.
     */
    private final String base;

    /**
     * Sent as the "key" query parameter on every request.
     */
    private final String key;

    /**
     * Must be non-null, because useProxy trims it; a blank value disables the proxy.
     */
    private final String proxyHost;

    /**
     * Read only when proxyHost is non-blank, and then it must parse as a decimal int.
     */
    private final String proxyPort;

    /**
     * Host for every request; an empty value makes reportVersionInfo do nothing.
     */
    private final String hostAddress;
    
    private final String hostProtocol;

    public EesyInstanceClient( String base, String key, String proxyHost, String proxyPort, String hostAddress, String hostProtocol ) {
        this.base = base;
        this.key = key;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.hostAddress = hostAddress;
        this.hostProtocol = hostProtocol;
    }

    /**
     * A non-2xx reply gives null from httpGetString, so both a 404 and an empty body return
     * defaultValue.
     */
    public String getProperty( String name, String defaultValue ) {
        String value = httpGetString( eesyUriBuilder().setPath( "/rest/connector/settings/" + name ) );
        return ( value == null || value.isEmpty() ) ? defaultValue : value;
    }


    public void setProperty( String name, String value, String lockkey ) {
        httpPut( eesyUriBuilder()
                .setPath( "/rest/connector/settings/" + name )
                .setParameter( "value", value )
                .setParameter( "lockkey", lockkey )
        );
    }

    public void reportVersion( String name, String value, String lockkey ) {
        httpPut( eesyUriBuilder()
                .setPath( "/rest/connector/versions/" + name )
                .setParameter( "value", value )
                .setParameter( "lockkey", lockkey )
        );
    }

    public void log( String msg ) {
        httpPost( eesyUriBuilder()
                .setPath( "/rest/connector/log" )
                .setParameter( "message", msg )
        );
    }

    /**
     * Boolean.parseBoolean is false for null, so a non-2xx reply counts as not acquired; only a
     * body of "true", in any case, counts as acquired.
     */
    public boolean acquireLock( String lockkey ) {
        String value = httpGetString( eesyUriBuilder()
                .setPath( "/rest/connector/sync/lock" )
                .setParameter( "lockkey", lockkey )
        );

        return Boolean.parseBoolean( value );
    }

    public void releaseLock() {
        httpDelete( eesyUriBuilder()
                .setPath( "/rest/connector/sync/lock" )
        );
    }

    public void connectorReady() {
        httpGet( eesyUriBuilder()
                .setPath( "/rest/connector/sync/ready" )
        );
    }

    /**
     * No port is set, so the scheme's default port is used. Callers add the path and further
     * parameters, and setParameter replaces an existing parameter of the same name.
     */
    public URIBuilder eesyUriBuilder() {
        return new URIBuilder()
                .setScheme( hostProtocol )
                .setHost( hostAddress )
                .setParameter( "domain", this.base )
                .setParameter( "key", this.key );
    }

    /**
     * Turns the checked URISyntaxException into an unchecked one so the verb helpers need no
     * throws clause.
     */
    private URI build( URIBuilder uriBuilder ) {
        try {
            return uriBuilder.build();
        } catch ( URISyntaxException e ) {
            throw new RuntimeException( e );
        }
    }

    private void httpDelete( URIBuilder uriBuilder ) {
        executeHttpRequest( new HttpDelete( build( uriBuilder ) ) );
    }

    private void httpPut( URIBuilder uriBuilder ) {
        executeHttpRequest( new HttpPut( build( uriBuilder ) ) );
    }

    private void httpPost( URIBuilder uriBuilder ) {
        executeHttpRequest( new HttpPost( build( uriBuilder ) ) );
    }

    private void httpGet( URIBuilder uriBuilder ) {
        executeHttpRequest( new HttpGet( build( uriBuilder ) ) );
    }

    public void httpPostString( URIBuilder uriBuilder, String body ) {
        HttpPost httpPost = new HttpPost( build( uriBuilder ) );
        httpPost.setEntity( new StringEntity( body, Charset.forName( "UTF-8" ) ) );
        executeHttpRequest( httpPost );
    }

    /**
     * Returns null for any status outside 200–299, otherwise the body decoded by EntityUtils. The
     * response is closed before the client. Any IOException or other Throwable, including one from
     * build, is rethrown wrapped in RuntimeException, and a failure to close the client is
     * ignored.
     */
    public String httpGetString( URIBuilder uriBuilder ) {
        CloseableHttpClient httpClient = createHttpClient();
        try {
            HttpGet httpGet = new HttpGet( build( uriBuilder ) );

            CloseableHttpResponse response = null;
            try {
                response = httpClient.execute( httpGet );
                if ( !isOkResponse( response ) ) {
                    return null;
                }

                return EntityUtils.toString( response.getEntity() );
            } finally {
                if ( response != null ) {
                    response.close();
                }
            }
        } catch ( IOException e ) {
            throw new RuntimeException( e );
        } catch ( Throwable t ) {
            throw new RuntimeException( t );
        } finally {
            try {
                httpClient.close();
            } catch ( IOException ignore ) {
            }
        }
    }

    /**
     * Executes the request and closes the response without reading the status, so a 4xx or 5xx
     * reply passes silently and only I/O or other exceptions reach the caller, wrapped in
     * RuntimeException.
     */
    public void executeHttpRequest( HttpUriRequest httpRequest ) {
        CloseableHttpClient httpClient = createHttpClient();
        try {
            CloseableHttpResponse response = null;
            try {
                response = httpClient.execute( httpRequest );
            } finally {
                if ( response != null ) {
                    response.close();
                }
            }
        } catch ( IOException e ) {
            throw new RuntimeException( e );
        } catch ( Throwable t ) {
            throw new RuntimeException( t );
        } finally {
            try {
                httpClient.close();
            } catch ( IOException ignore ) {
            }
        }
    }

    /**
     * Accepts status codes 200 through 299 inclusive.
     */
    private boolean isOkResponse( HttpResponse response ) {
        return response.getStatusLine().getStatusCode() >= 200 &&
                response.getStatusLine().getStatusCode() < 300;

    }

    /**
     * True only when the "quicklink" setting comes back with a 2xx status. An empty body still
     * counts, because getProperty then returns the null default.
     */
    public boolean hasStoredSettings() {
        return getProperty( "quicklink", null ) != null;
    }

    private boolean useProxy() {
        return !proxyHost.trim().isEmpty();
    }

    public CloseableHttpClient createHttpClient() {
        final HttpClientBuilder builder = HttpClients.custom();
        if ( useProxy() ) {
            // Integer.parseInt throws NumberFormatException here if proxyPort is not numeric.
            builder.setProxy( new HttpHost( proxyHost, Integer.parseInt( proxyPort ) ) );
        }
        return builder.build();
    }

    /**
     * Reports the Blackboard and connector versions and the database settings.
     */
    public void reportVersionInfo(String lockKey){
        // Skips all reporting when no host is configured. Otherwise it sends five PUTs in
        // sequence, each carrying the same lockKey.
        if(!hostAddress.equals( "" )) {
            this.reportVersion("BLACKBOARD", ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.version.number"), lockKey);
            this.reportVersion("EESYSOFTCONNECTOR", PlugInManagerFactory.getInstance().getPlugIn("ee", "Eesypluginv2").getVersion().toString(), lockKey);
            this.setProperty("system.bbSchemaName", DbInfo.getSchemaNamePrepared(), lockKey);
            this.setProperty("system.databaseType", DbInfo.isOracle()?"ORACLE":"MSSQL", lockKey);
            this.setProperty("system.databaseString", DbInfo.databaseType(), lockKey);
        }
    }

    public List<Instruction> waitingInstructions(){
        try {
            // Expects a body like
            // {"instructions":[{"id":7,"method":"executeQuery","arguments":"{...}"}]}, where
            // "arguments" is itself a JSON string that is parsed a second time.
            String value = httpGetString(eesyUriBuilder().setPath("/rest/connector/sync/instructions"));
            Map<String, Object> response = JsonFuncs.parseJsonOrdered(value);
            List<Map<String, Object>> instructionMaps = (List<Map<String, Object>>) response.get("instructions");
            List<Instruction> instructions = new ArrayList<Instruction>();
            for(Map<String, Object> instructionMap : instructionMaps){
                // The id must arrive as an Integer, or the cast fails.
                int id = (Integer) instructionMap.get("id");
                String method = (String)instructionMap.get("method");
                String argsString = (String)instructionMap.get("arguments");
                Map<String,Object> arguments = JsonFuncs.parseJsonOrdered(argsString);

                Instruction instruction = createInstruction( method, id, arguments );

                // Entries with a method that createInstruction does not recognise are dropped, and
                // the remaining entries are kept.
                if(instruction != null) {
                    instructions.add( instruction );
                }
            }

            return instructions;
        }catch (Exception exc){
            return Collections.emptyList();
        }

    }

    /**
     * Only "executeQuery" is mapped, using the "query" string and the raw "params" list; any other
     * method gives null.
     */
    private Instruction createInstruction(String method, int id, Map<String, Object> arguments) {
        if( "executeQuery".equals( method ) ) {
            return new ExecuteQueryInstruction( id, (String) arguments.get( "query" ) , (List)arguments.get( "params" ) );
        }

        return null;
    }

    /**
     * POSTs the response map as UTF-8 JSON to the path for this instruction's id.
     */
    public void deliverResponse(int id, Map<String, Object> response){
        httpPostString(
                eesyUriBuilder().setPath( "/rest/connector/sync/instructions/" + id + "/response" ),
                JsonFuncs.json( response )
        );
    }
}
