-- The airport, airline and aircraft database that FlightStatsDbUtils reads.
-- The build turns it into the asset flightstats.db:  sqlite3 flightstats.db < flightstats.sql
-- user_version must match FlightStatsDbUtils.DB_VERSION; raise both when the data changes.

PRAGMA user_version = 1;

BEGIN TRANSACTION;

CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

-- countryCode is the ISO 3166 code FlightStats uses. No column may share a name with the
-- airports columns the airport search names unqualified (code, name, city, classification).
CREATE TABLE countries (
	_id INTEGER PRIMARY KEY,
	countryCode TEXT NOT NULL UNIQUE,
	countryName TEXT NOT NULL
);

-- classification: 1 the largest hubs .. 5 the smallest fields
-- latitude/longitude in degrees; timeZone an IANA zone id
CREATE TABLE airports (
	_id INTEGER PRIMARY KEY,
	code TEXT NOT NULL UNIQUE,
	name TEXT NOT NULL,
	city TEXT,
	stateCode TEXT,
	countryId INTEGER REFERENCES countries(_id),
	latitude REAL,
	longitude REAL,
	timeZone TEXT,
	classification INTEGER NOT NULL DEFAULT 5
);

-- phone: reservations number, NULL when there is none to offer
CREATE TABLE airlines (
	_id INTEGER PRIMARY KEY,
	code TEXT NOT NULL UNIQUE,
	name TEXT NOT NULL,
	phone TEXT
);

-- Terminal maps (SVG), shown in _id order
CREATE TABLE airport_maps (
	_id INTEGER PRIMARY KEY,
	airportCode TEXT NOT NULL,
	name TEXT NOT NULL,
	url TEXT NOT NULL
);
CREATE INDEX airport_maps_airportCode ON airport_maps (airportCode);

-- Seat maps: one page per aircraft type (equipment code) as an airline flies it
CREATE TABLE aircraft (
	_id INTEGER PRIMARY KEY,
	airlineCode TEXT NOT NULL,
	code TEXT NOT NULL,
	name TEXT NOT NULL,
	url TEXT NOT NULL,
	UNIQUE (airlineCode, code)
);

INSERT INTO countries (_id, countryCode, countryName) VALUES
	(1, 'US', 'United States'),
	(2, 'CA', 'Canada'),
	(3, 'GB', 'United Kingdom'),
	(4, 'FR', 'France'),
	(5, 'DE', 'Germany'),
	(6, 'NL', 'Netherlands'),
	(7, 'JP', 'Japan'),
	(8, 'HK', 'Hong Kong'),
	(9, 'AU', 'Australia'),
	(10, 'MX', 'Mexico'),
	(11, 'AE', 'United Arab Emirates');

INSERT INTO airports (code, name, city, stateCode, countryId, latitude, longitude, timeZone, classification) VALUES
	('ATL', 'Hartsfield-Jackson Atlanta International Airport', 'Atlanta', 'GA', 1, 33.636719, -84.428067, 'America/New_York', 1),
	('BOS', 'Boston Logan International Airport', 'Boston', 'MA', 1, 42.364347, -71.005181, 'America/New_York', 2),
	('ORD', 'Chicago O''Hare International Airport', 'Chicago', 'IL', 1, 41.978603, -87.904842, 'America/Chicago', 1),
	('DFW', 'Dallas/Fort Worth International Airport', 'Dallas', 'TX', 1, 32.896828, -97.037997, 'America/Chicago', 1),
	('DEN', 'Denver International Airport', 'Denver', 'CO', 1, 39.861656, -104.673178, 'America/Denver', 1),
	('JFK', 'John F. Kennedy International Airport', 'New York', 'NY', 1, 40.639751, -73.778925, 'America/New_York', 1),
	('LGA', 'LaGuardia Airport', 'New York', 'NY', 1, 40.777245, -73.872608, 'America/New_York', 2),
	('EWR', 'Newark Liberty International Airport', 'Newark', 'NJ', 1, 40.692500, -74.168667, 'America/New_York', 2),
	('LAX', 'Los Angeles International Airport', 'Los Angeles', 'CA', 1, 33.942536, -118.408075, 'America/Los_Angeles', 1),
	('SFO', 'San Francisco International Airport', 'San Francisco', 'CA', 1, 37.618972, -122.374889, 'America/Los_Angeles', 1),
	('SEA', 'Seattle-Tacoma International Airport', 'Seattle', 'WA', 1, 47.449000, -122.309306, 'America/Los_Angeles', 2),
	('MIA', 'Miami International Airport', 'Miami', 'FL', 1, 25.793250, -80.290556, 'America/New_York', 2),
	('MCO', 'Orlando International Airport', 'Orlando', 'FL', 1, 28.429394, -81.308994, 'America/New_York', 2),
	('PHX', 'Phoenix Sky Harbor International Airport', 'Phoenix', 'AZ', 1, 33.434278, -112.011583, 'America/Phoenix', 2),
	('LAS', 'Harry Reid International Airport', 'Las Vegas', 'NV', 1, 36.080056, -115.152250, 'America/Los_Angeles', 2),
	('IAH', 'George Bush Intercontinental Airport', 'Houston', 'TX', 1, 29.984433, -95.341442, 'America/Chicago', 2),
	('MSP', 'Minneapolis-Saint Paul International Airport', 'Minneapolis', 'MN', 1, 44.881956, -93.221767, 'America/Chicago', 2),
	('DTW', 'Detroit Metropolitan Wayne County Airport', 'Detroit', 'MI', 1, 42.212444, -83.353389, 'America/Detroit', 2),
	('PHL', 'Philadelphia International Airport', 'Philadelphia', 'PA', 1, 39.871944, -75.241139, 'America/New_York', 2),
	('CLT', 'Charlotte Douglas International Airport', 'Charlotte', 'NC', 1, 35.214000, -80.943139, 'America/New_York', 2),
	('SLC', 'Salt Lake City International Airport', 'Salt Lake City', 'UT', 1, 40.788389, -111.977772, 'America/Denver', 2),
	('SAN', 'San Diego International Airport', 'San Diego', 'CA', 1, 32.733556, -117.189667, 'America/Los_Angeles', 3),
	('PDX', 'Portland International Airport', 'Portland', 'OR', 1, 45.588722, -122.597500, 'America/Los_Angeles', 3),
	('BWI', 'Baltimore/Washington International Thurgood Marshall Airport', 'Baltimore', 'MD', 1, 39.175361, -76.668333, 'America/New_York', 3),
	('DCA', 'Ronald Reagan Washington National Airport', 'Washington', 'DC', 1, 38.852083, -77.037722, 'America/New_York', 3),
	('IAD', 'Washington Dulles International Airport', 'Washington', 'DC', 1, 38.944533, -77.455811, 'America/New_York', 2),
	('HNL', 'Daniel K. Inouye International Airport', 'Honolulu', 'HI', 1, 21.318681, -157.922428, 'Pacific/Honolulu', 3),
	('ANC', 'Ted Stevens Anchorage International Airport', 'Anchorage', 'AK', 1, 61.174361, -149.996361, 'America/Anchorage', 3),
	('AUS', 'Austin-Bergstrom International Airport', 'Austin', 'TX', 1, 30.194528, -97.669889, 'America/Chicago', 3),
	('YYZ', 'Toronto Pearson International Airport', 'Toronto', 'ON', 2, 43.677222, -79.630556, 'America/Toronto', 1),
	('YVR', 'Vancouver International Airport', 'Vancouver', 'BC', 2, 49.193889, -123.184444, 'America/Vancouver', 2),
	('LHR', 'London Heathrow Airport', 'London', NULL, 3, 51.477500, -0.461389, 'Europe/London', 1),
	('CDG', 'Paris Charles de Gaulle Airport', 'Paris', NULL, 4, 49.009722, 2.547778, 'Europe/Paris', 1),
	('FRA', 'Frankfurt Airport', 'Frankfurt', NULL, 5, 50.033333, 8.570556, 'Europe/Berlin', 1),
	('AMS', 'Amsterdam Airport Schiphol', 'Amsterdam', NULL, 6, 52.308056, 4.764167, 'Europe/Amsterdam', 1),
	('NRT', 'Narita International Airport', 'Tokyo', NULL, 7, 35.764722, 140.386389, 'Asia/Tokyo', 1),
	('HKG', 'Hong Kong International Airport', 'Hong Kong', NULL, 8, 22.308889, 113.914444, 'Asia/Hong_Kong', 1),
	('SYD', 'Sydney Kingsford Smith Airport', 'Sydney', 'NSW', 9, -33.946111, 151.177222, 'Australia/Sydney', 1),
	('MEX', 'Mexico City International Airport', 'Mexico City', NULL, 10, 19.436303, -99.072097, 'America/Mexico_City', 1),
	('DXB', 'Dubai International Airport', 'Dubai', NULL, 11, 25.252778, 55.364444, 'Asia/Dubai', 1);

INSERT INTO airlines (code, name, phone) VALUES
	('AA', 'American Airlines', '1-800-433-7300'),
	('DL', 'Delta Air Lines', '1-800-221-1212'),
	('UA', 'United Airlines', '1-800-864-8331'),
	('WN', 'Southwest Airlines', '1-800-435-9792'),
	('AS', 'Alaska Airlines', '1-800-252-7522'),
	('B6', 'JetBlue Airways', '1-800-538-2583'),
	('F9', 'Frontier Airlines', '1-801-401-9000'),
	('NK', 'Spirit Airlines', '1-855-728-3555'),
	('HA', 'Hawaiian Airlines', '1-800-367-5320'),
	('AC', 'Air Canada', '1-888-247-2262'),
	('BA', 'British Airways', '1-800-247-9297'),
	('AF', 'Air France', '1-800-237-2747'),
	('LH', 'Lufthansa', '1-800-645-3880'),
	('KL', 'KLM Royal Dutch Airlines', NULL),
	('NH', 'All Nippon Airways', '1-800-235-9262'),
	('CX', 'Cathay Pacific', '1-800-233-2742'),
	('QF', 'Qantas Airways', '1-800-227-4500'),
	('EK', 'Emirates', '1-800-777-3999'),
	('AM', 'Aeromexico', '1-800-237-6639'),
	('VS', 'Virgin Atlantic', '1-800-862-8621');

INSERT INTO airport_maps (airportCode, name, url) VALUES
	('ATL', 'Domestic Terminal', 'http://terminalmaps.example/terminals/ATL/1.svg'),
	('ATL', 'International Terminal', 'http://terminalmaps.example/terminals/ATL/2.svg'),
	('BOS', 'Terminal A', 'http://terminalmaps.example/terminals/BOS/1.svg'),
	('BOS', 'Terminal B', 'http://terminalmaps.example/terminals/BOS/2.svg'),
	('BOS', 'Terminal C', 'http://terminalmaps.example/terminals/BOS/3.svg'),
	('BOS', 'Terminal E', 'http://terminalmaps.example/terminals/BOS/4.svg'),
	('ORD', 'Terminal 1', 'http://terminalmaps.example/terminals/ORD/1.svg'),
	('ORD', 'Terminal 2', 'http://terminalmaps.example/terminals/ORD/2.svg'),
	('ORD', 'Terminal 3', 'http://terminalmaps.example/terminals/ORD/3.svg'),
	('ORD', 'Terminal 5', 'http://terminalmaps.example/terminals/ORD/4.svg'),
	('DFW', 'Terminal A', 'http://terminalmaps.example/terminals/DFW/1.svg'),
	('DFW', 'Terminal B', 'http://terminalmaps.example/terminals/DFW/2.svg'),
	('DFW', 'Terminal C', 'http://terminalmaps.example/terminals/DFW/3.svg'),
	('DFW', 'Terminal D', 'http://terminalmaps.example/terminals/DFW/4.svg'),
	('DFW', 'Terminal E', 'http://terminalmaps.example/terminals/DFW/5.svg'),
	('DEN', 'Jeppesen Terminal', 'http://terminalmaps.example/terminals/DEN/1.svg'),
	('DEN', 'Concourses A, B and C', 'http://terminalmaps.example/terminals/DEN/2.svg'),
	('JFK', 'Terminal 1', 'http://terminalmaps.example/terminals/JFK/1.svg'),
	('JFK', 'Terminal 4', 'http://terminalmaps.example/terminals/JFK/2.svg'),
	('JFK', 'Terminal 5', 'http://terminalmaps.example/terminals/JFK/3.svg'),
	('JFK', 'Terminal 8', 'http://terminalmaps.example/terminals/JFK/4.svg'),
	('LGA', 'Terminal B', 'http://terminalmaps.example/terminals/LGA/1.svg'),
	('LGA', 'Terminal C', 'http://terminalmaps.example/terminals/LGA/2.svg'),
	('EWR', 'Terminal A', 'http://terminalmaps.example/terminals/EWR/1.svg'),
	('EWR', 'Terminal B', 'http://terminalmaps.example/terminals/EWR/2.svg'),
	('EWR', 'Terminal C', 'http://terminalmaps.example/terminals/EWR/3.svg'),
	('LAX', 'Terminals 1-3', 'http://terminalmaps.example/terminals/LAX/1.svg'),
	('LAX', 'Tom Bradley International Terminal', 'http://terminalmaps.example/terminals/LAX/2.svg'),
	('LAX', 'Terminals 4-8', 'http://terminalmaps.example/terminals/LAX/3.svg'),
	('SFO', 'Terminal 1', 'http://terminalmaps.example/terminals/SFO/1.svg'),
	('SFO', 'Terminal 2', 'http://terminalmaps.example/terminals/SFO/2.svg'),
	('SFO', 'Terminal 3', 'http://terminalmaps.example/terminals/SFO/3.svg'),
	('SFO', 'International Terminal', 'http://terminalmaps.example/terminals/SFO/4.svg'),
	('SEA', 'Main Terminal', 'http://terminalmaps.example/terminals/SEA/1.svg'),
	('SEA', 'North Satellite', 'http://terminalmaps.example/terminals/SEA/2.svg'),
	('SEA', 'South Satellite', 'http://terminalmaps.example/terminals/SEA/3.svg'),
	('MIA', 'North Terminal', 'http://terminalmaps.example/terminals/MIA/1.svg'),
	('MIA', 'Central Terminal', 'http://terminalmaps.example/terminals/MIA/2.svg'),
	('MIA', 'South Terminal', 'http://terminalmaps.example/terminals/MIA/3.svg'),
	('MCO', 'Terminal A', 'http://terminalmaps.example/terminals/MCO/1.svg'),
	('MCO', 'Terminal B', 'http://terminalmaps.example/terminals/MCO/2.svg'),
	('MCO', 'Terminal C', 'http://terminalmaps.example/terminals/MCO/3.svg'),
	('PHX', 'Terminal 3', 'http://terminalmaps.example/terminals/PHX/1.svg'),
	('PHX', 'Terminal 4', 'http://terminalmaps.example/terminals/PHX/2.svg'),
	('LAS', 'Terminal 1', 'http://terminalmaps.example/terminals/LAS/1.svg'),
	('LAS', 'Terminal 3', 'http://terminalmaps.example/terminals/LAS/2.svg'),
	('IAH', 'Terminals A and B', 'http://terminalmaps.example/terminals/IAH/1.svg'),
	('IAH', 'Terminals C, D and E', 'http://terminalmaps.example/terminals/IAH/2.svg'),
	('MSP', 'Terminal 1', 'http://terminalmaps.example/terminals/MSP/1.svg'),
	('MSP', 'Terminal 2', 'http://terminalmaps.example/terminals/MSP/2.svg'),
	('DTW', 'McNamara Terminal', 'http://terminalmaps.example/terminals/DTW/1.svg'),
	('DTW', 'Evans Terminal', 'http://terminalmaps.example/terminals/DTW/2.svg'),
	('PHL', 'Terminals A-C', 'http://terminalmaps.example/terminals/PHL/1.svg'),
	('PHL', 'Terminals D-F', 'http://terminalmaps.example/terminals/PHL/2.svg'),
	('CLT', 'Main Terminal', 'http://terminalmaps.example/terminals/CLT/1.svg'),
	('IAD', 'Main Terminal', 'http://terminalmaps.example/terminals/IAD/1.svg'),
	('IAD', 'Midfield Concourses', 'http://terminalmaps.example/terminals/IAD/2.svg'),
	('YYZ', 'Terminal 1', 'http://terminalmaps.example/terminals/YYZ/1.svg'),
	('YYZ', 'Terminal 3', 'http://terminalmaps.example/terminals/YYZ/2.svg'),
	('LHR', 'Terminal 2', 'http://terminalmaps.example/terminals/LHR/1.svg'),
	('LHR', 'Terminal 3', 'http://terminalmaps.example/terminals/LHR/2.svg'),
	('LHR', 'Terminal 4', 'http://terminalmaps.example/terminals/LHR/3.svg'),
	('LHR', 'Terminal 5', 'http://terminalmaps.example/terminals/LHR/4.svg'),
	('CDG', 'Terminal 1', 'http://terminalmaps.example/terminals/CDG/1.svg'),
	('CDG', 'Terminal 2', 'http://terminalmaps.example/terminals/CDG/2.svg'),
	('FRA', 'Terminal 1', 'http://terminalmaps.example/terminals/FRA/1.svg'),
	('FRA', 'Terminal 2', 'http://terminalmaps.example/terminals/FRA/2.svg'),
	('AMS', 'Departure and Arrival Halls', 'http://terminalmaps.example/terminals/AMS/1.svg'),
	('NRT', 'Terminal 1', 'http://terminalmaps.example/terminals/NRT/1.svg'),
	('NRT', 'Terminal 2', 'http://terminalmaps.example/terminals/NRT/2.svg'),
	('NRT', 'Terminal 3', 'http://terminalmaps.example/terminals/NRT/3.svg'),
	('HKG', 'Terminal 1', 'http://terminalmaps.example/terminals/HKG/1.svg'),
	('HKG', 'Terminal 2', 'http://terminalmaps.example/terminals/HKG/2.svg'),
	('SYD', 'T1 International', 'http://terminalmaps.example/terminals/SYD/1.svg'),
	('SYD', 'T2 Domestic', 'http://terminalmaps.example/terminals/SYD/2.svg'),
	('SYD', 'T3 Domestic', 'http://terminalmaps.example/terminals/SYD/3.svg'),
	('DXB', 'Terminal 1', 'http://terminalmaps.example/terminals/DXB/1.svg'),
	('DXB', 'Terminal 2', 'http://terminalmaps.example/terminals/DXB/2.svg'),
	('DXB', 'Terminal 3', 'http://terminalmaps.example/terminals/DXB/3.svg');

INSERT INTO aircraft (airlineCode, code, name, url) VALUES
	('AA', '738', 'Boeing 737-800', 'http://seatmaps.example/seatmaps/AA/738.html'),
	('AA', '319', 'Airbus A319', 'http://seatmaps.example/seatmaps/AA/319.html'),
	('AA', '321', 'Airbus A321', 'http://seatmaps.example/seatmaps/AA/321.html'),
	('AA', '772', 'Boeing 777-200', 'http://seatmaps.example/seatmaps/AA/772.html'),
	('AA', '77W', 'Boeing 777-300ER', 'http://seatmaps.example/seatmaps/AA/77W.html'),
	('AA', 'E75', 'Embraer 175', 'http://seatmaps.example/seatmaps/AA/E75.html'),
	('AA', 'CR9', 'Bombardier CRJ900', 'http://seatmaps.example/seatmaps/AA/CR9.html'),
	('DL', '738', 'Boeing 737-800', 'http://seatmaps.example/seatmaps/DL/738.html'),
	('DL', '739', 'Boeing 737-900ER', 'http://seatmaps.example/seatmaps/DL/739.html'),
	('DL', '752', 'Boeing 757-200', 'http://seatmaps.example/seatmaps/DL/752.html'),
	('DL', '763', 'Boeing 767-300ER', 'http://seatmaps.example/seatmaps/DL/763.html'),
	('DL', '319', 'Airbus A319', 'http://seatmaps.example/seatmaps/DL/319.html'),
	('DL', '320', 'Airbus A320', 'http://seatmaps.example/seatmaps/DL/320.html'),
	('DL', '321', 'Airbus A321', 'http://seatmaps.example/seatmaps/DL/321.html'),
	('DL', 'E75', 'Embraer 175', 'http://seatmaps.example/seatmaps/DL/E75.html'),
	('DL', 'CR9', 'Bombardier CRJ900', 'http://seatmaps.example/seatmaps/DL/CR9.html'),
	('UA', '738', 'Boeing 737-800', 'http://seatmaps.example/seatmaps/UA/738.html'),
	('UA', '739', 'Boeing 737-900', 'http://seatmaps.example/seatmaps/UA/739.html'),
	('UA', '752', 'Boeing 757-200', 'http://seatmaps.example/seatmaps/UA/752.html'),
	('UA', '763', 'Boeing 767-300ER', 'http://seatmaps.example/seatmaps/UA/763.html'),
	('UA', '772', 'Boeing 777-200', 'http://seatmaps.example/seatmaps/UA/772.html'),
	('UA', '77W', 'Boeing 777-300ER', 'http://seatmaps.example/seatmaps/UA/77W.html'),
	('UA', '319', 'Airbus A319', 'http://seatmaps.example/seatmaps/UA/319.html'),
	('UA', '320', 'Airbus A320', 'http://seatmaps.example/seatmaps/UA/320.html'),
	('UA', 'E75', 'Embraer 175', 'http://seatmaps.example/seatmaps/UA/E75.html'),
	('WN', '73H', 'Boeing 737-800', 'http://seatmaps.example/seatmaps/WN/73H.html'),
	('AS', '739', 'Boeing 737-900ER', 'http://seatmaps.example/seatmaps/AS/739.html'),
	('AS', '73H', 'Boeing 737-800', 'http://seatmaps.example/seatmaps/AS/73H.html'),
	('AS', 'E75', 'Embraer 175', 'http://seatmaps.example/seatmaps/AS/E75.html'),
	('B6', '320', 'Airbus A320', 'http://seatmaps.example/seatmaps/B6/320.html'),
	('B6', '321', 'Airbus A321', 'http://seatmaps.example/seatmaps/B6/321.html'),
	('F9', '320', 'Airbus A320', 'http://seatmaps.example/seatmaps/F9/320.html'),
	('F9', '321', 'Airbus A321', 'http://seatmaps.example/seatmaps/F9/321.html'),
	('NK', '319', 'Airbus A319', 'http://seatmaps.example/seatmaps/NK/319.html'),
	('NK', '320', 'Airbus A320', 'http://seatmaps.example/seatmaps/NK/320.html'),
	('NK', '321', 'Airbus A321', 'http://seatmaps.example/seatmaps/NK/321.html'),
	('HA', '321', 'Airbus A321neo', 'http://seatmaps.example/seatmaps/HA/321.html'),
	('AC', '320', 'Airbus A320', 'http://seatmaps.example/seatmaps/AC/320.html'),
	('AC', '77W', 'Boeing 777-300ER', 'http://seatmaps.example/seatmaps/AC/77W.html'),
	('BA', '319', 'Airbus A319', 'http://seatmaps.example/seatmaps/BA/319.html'),
	('BA', '320', 'Airbus A320', 'http://seatmaps.example/seatmaps/BA/320.html'),
	('BA', '772', 'Boeing 777-200', 'http://seatmaps.example/seatmaps/BA/772.html'),
	('BA', '77W', 'Boeing 777-300ER', 'http://seatmaps.example/seatmaps/BA/77W.html'),
	('AF', '320', 'Airbus A320', 'http://seatmaps.example/seatmaps/AF/320.html'),
	('AF', '772', 'Boeing 777-200', 'http://seatmaps.example/seatmaps/AF/772.html'),
	('AF', '77W', 'Boeing 777-300ER', 'http://seatmaps.example/seatmaps/AF/77W.html'),
	('LH', '320', 'Airbus A320', 'http://seatmaps.example/seatmaps/LH/320.html'),
	('LH', '321', 'Airbus A321', 'http://seatmaps.example/seatmaps/LH/321.html'),
	('KL', '772', 'Boeing 777-200', 'http://seatmaps.example/seatmaps/KL/772.html'),
	('KL', '77W', 'Boeing 777-300ER', 'http://seatmaps.example/seatmaps/KL/77W.html'),
	('NH', '772', 'Boeing 777-200', 'http://seatmaps.example/seatmaps/NH/772.html'),
	('NH', '77W', 'Boeing 777-300ER', 'http://seatmaps.example/seatmaps/NH/77W.html'),
	('CX', '77W', 'Boeing 777-300ER', 'http://seatmaps.example/seatmaps/CX/77W.html'),
	('QF', '738', 'Boeing 737-800', 'http://seatmaps.example/seatmaps/QF/738.html'),
	('EK', '77W', 'Boeing 777-300ER', 'http://seatmaps.example/seatmaps/EK/77W.html'),
	('AM', '738', 'Boeing 737-800', 'http://seatmaps.example/seatmaps/AM/738.html');

COMMIT;
