10,,,,0,Prices,Jobs_Prices,Jobs_Prices,("{packageurl_jobs_test}prices.csv"),0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
