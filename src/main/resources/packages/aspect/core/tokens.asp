1,,,,0,; Tokens: ID, Value, Persist
10,,,,0,AspectServerStaticIP,127.0.0.1,false
20,,,,0,AspectServerStaticIPPort,4446,false
30,,,,0,AspectServerStaticIPSSLPort,4447,false
40,,,,0,Aspect_Core_Status,Ready,false
