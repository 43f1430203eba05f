10,,,,0,Prices,Jobs_Prices,Jobs_Prices,("{packageurl_jobs_test}prices.csv"),0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
20,,,,0,Note,Jobs_Note,Jobs_Note,{homedir}jobs_note.csv,0,0,,Jobs_Note_Dialog,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
97000,,,,0,Tilde items,Jobs_Tilde,Jobs_Goods,{homedir}jobs_tilde.txt,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,5,,0,0,0,0,0,false,,false
97010,,,,0,Fixed-width items,Jobs_Fixed,Jobs_Fixed,{homedir}jobs_fixed.txt,0,0,,0,0,0,0,0,0,0,,5,0,false,,,,0,,0,0,0,0,0,false,,false
97020,,,,0,New aspect file,Jobs_Aspect,Jobs_Goods,{homedir}jobs_items.dta,0,0,,0,0,0,0,0,0,0,,2,0,false,,,,0,,0,0,0,0,0,false,,false
97030,,,,0,Aspect file buffer,Jobs_Aspect_Buffer,Jobs_Goods,{homedir}jobs_items.dta,0,0,,0,0,0,0,0,0,0,,36,0,false,,,,0,,0,0,0,0,0,false,,false
97040,,,,0,Mashed items,Jobs_Mashup,Jobs_Goods,("JM"),0,0,,0,0,0,0,0,0,0,,27,0,false,,,,0,,0,0,0,0,0,false,,false
90000,,,,0,Items,Jobs_Items,Jobs_Items,{homedir}items.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
96000,,,,0,Sums,Jobs_Sums,Jobs_Sums,{homedir}jobs_sums.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
