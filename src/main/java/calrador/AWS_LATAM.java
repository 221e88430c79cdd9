/*
 * Fetches a JSON array of transactions for a fixed date range from an HTTP service and passes each
 * transaction to a stored procedure. The base URL comes from the datalake.url system property. The
 * whole HTTP body is read into one buffer, from the error stream or the normal stream depending on
 * the status. It is then parsed once. Each array element gets its own database connection, and a
 * failed call is logged while the loop continues.
 */
package calrador;

import Conexion.Conexion_2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class AWS_LATAM {
    private static HttpURLConnection conn;
    public static void main(String[] args) throws IOException {

         StringBuilder responseContent = new StringBuilder(); 

        try {
            
            // Obtenemos la fecha actual
            LocalDate today = LocalDate.now();
            
            // Sumamos un día a la fecha actual
            LocalDate tomorrow = today.plus(1, ChronoUnit.DAYS);
            
            // Fechas calculadas pero no utilizadas; el rango de la consulta es fijo
            tomorrow.minusDays(2);

            tomorrow.minusDays(4);

            LocalDate.now();
            
             // The path carries a fixed start and end date, so each run requests the same range.
             URL url = new URL(System.getProperty("datalake.url", "http://10.84.6.112:1247") + "/transaction_latam/2023-08-01/2023-08-31");
           
            
        conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        // 432000000 ms is 120 hours, or five days, applied to both connecting and reading.
        conn.setConnectTimeout(432000000);
        conn.setReadTimeout(432000000);
 
        //Getting the response code
        int responsecode = conn.getResponseCode();

        
         // A status of 300 or above reads the error stream instead, but that text still goes to
         // the same JSON array parse below.
         if (responsecode >= 300) {
           BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
           
           
           String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which JSON tolerates because line breaks
                // are only whitespace between tokens.
                responseContent.append(line);
              
            }
            
            reader.close();
         } else {
           BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
           String line;
            
            while ((line = reader.readLine()) != null) {
                responseContent.append(line);
              
            }
           
            reader.close();
 
        }
         
            //-----------------------------------------------------------------
            
             JSONArray transactions = new JSONArray(responseContent.toString());
                //Iterate through the elements of the array json:
            for (int i = 0; i < transactions.length(); i++) {
                   
                JSONObject transaction = transactions.getJSONObject(i);
                
                       // Try-with-resources closes this connection after each element, so one
                       // connection is opened per transaction.
                       try (Connection con = Conexion_2.getConnection()) {
                
           String singleString =transaction.toString();
           
           ResultSet RsTiket = null;

           
            String SQL = "{call [TUNQUI_LATAM].[ATHENA].[CREATE_INVOICE_AR](?)}";
            
           

            CallableStatement SP = con.prepareCall(SQL);
            // The whole transaction object is sent as a single string argument to the procedure.
            SP.setString(1,singleString);
            RsTiket = SP.executeQuery();


            RsTiket.getMetaData();

            } catch (SQLException e) {
                // The error is printed with the transaction, and processing moves on to the next
                // element.
                System.err.println(transaction + ": " + e);
           }
                }
        } catch (MalformedURLException e) {
            System.out.println("Extrayendo datos de data lake...");
            return;
           
        } catch (IOException e) {
            // The IOException is rethrown to the caller of main after the finally block
            // disconnects.
            throw e;
        } finally {
            conn.disconnect();
        }
    
     }
}
