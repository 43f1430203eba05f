1,,,,0,; Tokens: ID, Value, Persist
10,,,,0,AspectServerStaticIP,127.0.0.1,false
20,,,,0,AspectServerStaticIPPort,4446,false
30,,,,0,AspectServerStaticIPSSLPort,4447,false
40,,,,0,Aspect_Core_Status,Ready,false
50,,,,0,AspectCommonCachedWidgetsComplete,yes,false
100,,,,0,; Web services: the stand-in stubs.TWebServices on this machine answers them (see README)
110,,,,0,FredApiUrl,http://127.0.0.1:8790/fred,false
120,,,,0,FredApiKey,local,false
130,,,,0,SecEdgarUrl,http://127.0.0.1:8790/Archives/edgar/data/,false
140,,,,0,WhoIsServer,127.0.0.1:8792,false
150,,,,0,TimeWorksApiServer,localhost:8791,false
160,,,,0,TimeWorksAuthServer,localhost:8791,false
170,,,,0,ExternalIPCheckUrl,http://127.0.0.1:8790/Aspect7/getipaddress.shtml,false
180,,,,0,GoogleMapUrl,http://127.0.0.1:8790/map?q=,false
190,,,,0,MapQuestUrl,http://127.0.0.1:8790/map?address=,false
200,,,,0,MtCadastralMapUrl,http://127.0.0.1:8790/map?geocode=,false
210,,,,0,DNRCWaterRightsDetailsUrl,http://127.0.0.1:8790/map?service=dnrc,false
300,,,,0,; Servers of this program: the notification server (AspectServerIP*), the name server, the DNS server (README)
310,,,,0,AspectServerIP1,127.0.0.1:4447,false
320,,,,0,AspectServerIP1a,127.0.0.1,false
330,,,,0,AspectServerIP2,127.0.0.1:4446,false
340,,,,0,ExternalIPFallback,127.0.0.1,false
350,,,,0,LocalExternalIP,127.0.0.1,false
360,,,,0,NameServerAddress,127.0.0.1,false
370,,,,0,NameServerPort,4448,false
380,,,,0,NameServerFTPHost,,false
390,,,,0,NameServerFTPDirectory,,false
400,,,,0,NameServerFTPUserName,,false
410,,,,0,NameServerFTPPassword,,false
420,,,,0,DnsServerAddress,127.0.0.1,false
430,,,,0,DnsServerPort,10053,false
440,,,,0,DnsForwarderPort,53,false
30000,,,,0,; Investing: the Alpha Vantage service, answered on this machine by the stand-in stubs.TWebServices (README)
30010,,,,0,AlphaVantageApiUrl,http://127.0.0.1:8790/alphavantage/query,false
30020,,,,0,AlphaVantageApiKey,local,false
40000,,,,0,Packages_Loaded_Package,,false
40010,,,,0,Packages_Desktop_Source_Modified,,false
40020,,,,0,Widget_Library_Metadata_Updated,0,false
20000,,,,0,Aspect_BackOffice_Rollover_Time,01-01-2000 00:00:00,false
90000,,,,0,Driver_Displays_Dialog,Aspect_Displays_Dialog,false
90010,,,,0,Driver_Binary_Displays,Aspect_Displays_File,false
90020,,,,0,Collection_Display_Subtotal_Types,Aspect_Display_Subtotal_Types,false
