10,,,,0,Prices,Jobs_Prices,Jobs_Prices,("{packageurl_jobs_test}prices.csv"),0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
20,,,,0,Note,Jobs_Note,Jobs_Note,{homedir}jobs_note.csv,0,0,,Jobs_Note_Dialog,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
90000,,,,0,Items,Jobs_Items,Jobs_Items,{homedir}items.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
