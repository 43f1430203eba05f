1,,,,0,; Tokens: ID, Value, Persist
10,,,,0,AspectServerStaticIP,127.0.0.1,false
20,,,,0,AspectServerStaticIPPort,4446,false
30,,,,0,AspectServerStaticIPSSLPort,4447,false
40,,,,0,Aspect_Core_Status,Ready,false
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
